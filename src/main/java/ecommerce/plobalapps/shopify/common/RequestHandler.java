/*
 * Builds CleverTap events for cart requests through one shared instance; each call fetches the
 * CleverTap client and returns without sending when the app has none configured.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.clevertap.android.sdk.CleverTapAPI;

import java.util.HashMap;

import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.utils.AppDataHandler;

/** Analytics events of the library's requests. */
public class RequestHandler {
    private static RequestHandler instance;
    private final Context context;

    private RequestHandler(Context context) {
        // The application context is kept so that the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized RequestHandler getInstance(Context context) {
        // The first caller's context is used; contexts passed later are ignored.
        if (instance == null) {
            instance = new RequestHandler(context);
        }
        return instance;
    }

    /** Records "Added To Cart" with the product, variant and quantity, when CleverTap is set up. */
    public void sendCleverTapAddToCartAnalytics(Message message, Bundle request, ShoppingCartItem item, Variant variant) {
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap == null) {
            return;
        }
        HashMap<String, Object> event = new HashMap<>();
        event.put("Product ID", item.getProduct().getProduct_id());
        // The passed variant's id wins; without one, the cart item's own variant id is sent.
        event.put("Variant ID", variant != null ? variant.getVariants_Id() : item.getVariant_id());
        event.put("Quantity", item.getQuantity());
        // Source is the request's "feature" string, or empty when the bundle lacks that key.
        event.put("Source", request.getString("feature", ""));
        cleverTap.pushEvent("Added To Cart", event);
    }
}
