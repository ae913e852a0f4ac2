/*
 * Binding that holds no views beyond the root, which LayoutBinding tags when it is constructed.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentSummaryCheckoutBinding extends LayoutBinding {
    public FragmentSummaryCheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
