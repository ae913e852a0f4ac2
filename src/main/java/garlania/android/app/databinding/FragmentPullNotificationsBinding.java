package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public abstract class FragmentPullNotificationsBinding extends LayoutBinding {
    protected FragmentPullNotificationsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
