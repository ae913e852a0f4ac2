/*
 * The concrete form of FragmentPullNotificationsBinding: a public constructor over the abstract
 * base, with no fields of its own.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class FragmentPullNotificationsBinding2 extends FragmentPullNotificationsBinding {
    public FragmentPullNotificationsBinding2(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
