/*
 * Binding that adds nothing to CheckoutBinding: the component and root go to its constructor
 * unchanged.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivitySinglePageBinding extends CheckoutBinding {
    public ActivitySinglePageBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
