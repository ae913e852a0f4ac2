package ecommerce.plobalapps.shopify.cart2.request;

import android.content.Context;

import org.json.JSONObject;

/** Refunds an order at the shop's Admin API (POST .../orders/{id}/refunds.json {refund}). */
public class RefundRequest extends AdminPostRequest {
    public RefundRequest(Context context, String url, String sourceScreen, JSONObject refund) {
        // Every subscription to execute() posts another refund.
        super(context, url, sourceScreen, refund);
    }
}
