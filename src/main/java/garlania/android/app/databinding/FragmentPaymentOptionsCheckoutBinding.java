/*
 * Binding that keeps no view fields; building it only runs LayoutBinding's constructor with the
 * given component and root.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentPaymentOptionsCheckoutBinding extends LayoutBinding {
    public FragmentPaymentOptionsCheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
