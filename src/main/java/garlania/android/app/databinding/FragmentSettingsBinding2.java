/*
 * Concrete FragmentSettingsBinding: it only opens the base's protected constructor, so the
 * notification switch comes from there.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentSettingsBinding2 extends FragmentSettingsBinding {
    public FragmentSettingsBinding2(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
