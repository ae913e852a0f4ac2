package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentEditProfileInfoBinding extends LayoutBinding {
    public FragmentEditProfileInfoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
