/*
 * The concrete MyOrdersBinding: the list, progress and error views all come from that base.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentMyOrdersBinding extends MyOrdersBinding {
    public FragmentMyOrdersBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
