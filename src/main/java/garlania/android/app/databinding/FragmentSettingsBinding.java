/*
 * Abstract base that holds the settings screen's notification switch, found once by id in the
 * root; FragmentSettingsBinding2 is the concrete class built from it.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.databinding.DataBindingComponent;

import garlania.android.app.R;

public abstract class FragmentSettingsBinding extends LayoutBinding {
    public final SwitchCompat notificationSwitch;

    protected FragmentSettingsBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        notificationSwitch = root.findViewById(R.id.notification_switch);
    }
}
