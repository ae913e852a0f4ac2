package ecommerce.plobalapps.shopify.cart2.request;

import android.content.Context;

import org.json.JSONObject;

/** Asks the shop's Admin API what a refund would give back (POST .../orders/{id}/refunds/calculate.json {refund}). */
public class RefundCalculateRequest extends AdminPostRequest {
    public RefundCalculateRequest(Context context, String url, String sourceScreen, JSONObject refund) {
        // The refund object is posted as given. Each subscription posts it again.
        super(context, url, sourceScreen, refund);
    }
}
