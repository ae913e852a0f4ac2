/*
 * Abstract base for the orders screen: it finds the orders list and progress layout, and wraps the
 * included error_layout view in a nested LayoutOrdersErrorBinding built with the same component.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import garlania.android.app.R;

public abstract class MyOrdersBinding extends LayoutBinding {
    public final RecyclerView ordersList;
    public final View progressLayout;
    public final LayoutOrdersErrorBinding errorLayout;

    protected MyOrdersBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        ordersList = root.findViewById(R.id.orders_list);
        progressLayout = root.findViewById(R.id.progress_layout);
        // The layout must contain error_layout; without it the nested binding's lookups run on
        // null and construction throws.
        errorLayout = new LayoutOrdersErrorBinding(bindingComponent, root.findViewById(R.id.error_layout));
    }
}
