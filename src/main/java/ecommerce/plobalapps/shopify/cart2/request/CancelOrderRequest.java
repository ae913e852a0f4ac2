package ecommerce.plobalapps.shopify.cart2.request;

import android.content.Context;

import org.json.JSONObject;

/** Cancels an order at the shop's Admin API (POST .../orders/{id}/cancel.json); the answer holds the order with its line items. */
public class CancelOrderRequest extends AdminPostRequest {
    public CancelOrderRequest(Context context, String url, String sourceScreen) {
        // The cancel is posted with an empty JSON object "{}" as its body.
        super(context, url, sourceScreen, new JSONObject());
    }
}
