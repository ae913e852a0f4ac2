/*
 * Binding with no view fields: LayoutBinding's constructor does all of its setup.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentPaymentOptionsDialogBinding extends LayoutBinding {
    public FragmentPaymentOptionsDialogBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
