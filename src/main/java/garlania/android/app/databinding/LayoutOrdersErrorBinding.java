/*
 * Binding over the included error layout: its root view itself is the error container, so showing
 * or hiding errorContainer shows or hides the whole include, while the error text, retry view and
 * loading view are looked up inside it.
 */
package garlania.android.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import garlania.android.app.R;

/** layout_orders_error, included as error_layout. */
public class LayoutOrdersErrorBinding extends LayoutBinding {
    public final View errorContainer;
    public final TextView errorText;
    public final TextView retryButton;
    public final View loadingView;

    public LayoutOrdersErrorBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        errorContainer = root;
        errorText = root.findViewById(R.id.error_text);
        retryButton = root.findViewById(R.id.retry_button);
        loadingView = root.findViewById(R.id.loading_view);
    }
}
