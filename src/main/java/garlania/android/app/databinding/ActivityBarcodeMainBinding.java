/*
 * Binding for a layout that exposes no views: it only passes the component and root to
 * LayoutBinding.
 */
package garlania.android.app.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityBarcodeMainBinding extends LayoutBinding {
    public ActivityBarcodeMainBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
