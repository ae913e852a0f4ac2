package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public abstract class MyOrdersBinding extends LayoutBinding {
    protected MyOrdersBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
