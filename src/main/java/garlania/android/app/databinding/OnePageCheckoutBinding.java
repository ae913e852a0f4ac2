package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class OnePageCheckoutBinding extends LayoutBinding {
    public OnePageCheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
