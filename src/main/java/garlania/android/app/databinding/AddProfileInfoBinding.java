/*
 * Binding for a layout with no view fields; LayoutBinding tags the root and binds no variables.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class AddProfileInfoBinding extends LayoutBinding {
    public AddProfileInfoBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
