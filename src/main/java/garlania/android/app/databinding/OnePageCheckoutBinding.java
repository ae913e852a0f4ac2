/*
 * Holds the one-page checkout's views, found by id once when built: the WebView, the thank-you
 * layout and the text view for the order number. An id missing from the layout leaves that field
 * null.
 */
package garlania.android.app.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import garlania.android.app.R;

public class OnePageCheckoutBinding extends LayoutBinding {
    public final WebView webView;
    public final View thankYouLayout;
    public final TextView orderNumberText;

    public OnePageCheckoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        webView = root.findViewById(R.id.web_view);
        thankYouLayout = root.findViewById(R.id.thank_you_layout);
        orderNumberText = root.findViewById(R.id.order_number_text);
    }
}
