/*
 * Binding with no view fields of its own: construction only hands the component and root to
 * LayoutBinding.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentAddressShippingCheckoutBinding extends LayoutBinding {
    public FragmentAddressShippingCheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
