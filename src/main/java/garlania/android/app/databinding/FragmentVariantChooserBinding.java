package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentVariantChooserBinding extends LayoutBinding {
    public FragmentVariantChooserBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
