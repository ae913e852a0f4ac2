/*
 * Binding that exposes no views; LayoutBinding gives it no variables and an executeBindings that
 * does nothing.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentClevertapNotificationsBinding extends LayoutBinding {
    public FragmentClevertapNotificationsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
