package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentDeleteUserAccountConsentBinding extends LayoutBinding {
    public FragmentDeleteUserAccountConsentBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
