package garlania.android.app.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import androidx.databinding.DataBindingUtil;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout2;
import garlania.android.app.R;
import garlania.android.app.databinding.OnePageCheckoutBinding;
import garlania.android.app.services.RequestService;

/**
 * The end of the checkout: the thank-you page of a placed order (extra "EXTRA" holds its
 * orderId), or else the checkout's web page, whose bridge call success({order_id}) reports the
 * placed order and turns the screen into its thank-you page.
 */
public class OnePageCheckoutActivity extends BaseActivity {
    OnePageCheckoutBinding binding;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.one_page_checkout);
        Bundle extras = getIntent().getBundleExtra("EXTRA");
        String orderId = extras != null ? extras.getString("orderId") : null;
        // An order id in the extras skips the web checkout entirely.
        if (!TextUtils.isEmpty(orderId)) {
            showThankYou(orderId);
            return;
        }
        // With no stored checkout, the web view stays blank.
        Checkout2 checkout = SDKUtility.getInstance(this).getCheckoutNew();
        binding.webView.setVisibility(View.VISIBLE);
        binding.webView.getSettings().setJavaScriptEnabled(true);
        binding.webView.setWebViewClient(new WebViewClient());
        // Page script reaches this object as AndroidBridge.success(json).
        binding.webView.addJavascriptInterface(new CheckoutBridge(), "AndroidBridge");
        if (checkout != null) {
            binding.webView.loadUrl(checkout.webUrl);
        }
    }

    /** The order is placed: the thank-you page, an empty cart and no checkout in progress. */
    void showThankYou(String orderId) {
        binding.webView.setVisibility(View.GONE);
        binding.thankYouLayout.setVisibility(View.VISIBLE);
        binding.orderNumberText.setText(getString(R.string.order_number, orderId));
        // Both the stored checkout and the cart list are cleared, so a new checkout starts from
        // nothing.
        SDKUtility.getInstance(this).setCheckoutNew(null);
        Bundle clear = new Bundle();
        clear.putString("TAG", getString(R.string.clear_list));
        // A cart request (clear_list) whose answer nobody waits for.
        sendRequest(RequestService.CART, clear, null);
    }

    /** What the web checkout page calls when the order is placed. */
    public class CheckoutBridge {
        @JavascriptInterface
        public void success(String json) {
            // JavascriptInterface methods run on a WebView thread, hence runOnUiThread. JSON that
            // cannot be parsed leaves the page as it is.
            try {
                JSONObject result = new JSONObject(json);
                // order_name is preferred, and order_id is used when it is absent. With neither,
                // optString yields "" and nothing happens.
                String orderId = result.optString("order_name", result.optString("order_id"));
                if (!TextUtils.isEmpty(orderId)) {
                    runOnUiThread(() -> showThankYou(orderId));
                }
            } catch (Exception ignored) {
            }
        }
    }
}
