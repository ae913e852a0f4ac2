/*
 * Binding for a layout whose views are not held as fields; only the root, tagged by LayoutBinding,
 * is kept.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentCompleteCheckoutBinding extends LayoutBinding {
    public FragmentCompleteCheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
