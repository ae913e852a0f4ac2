package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public abstract class CheckoutBinding extends LayoutBinding {
    protected CheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
