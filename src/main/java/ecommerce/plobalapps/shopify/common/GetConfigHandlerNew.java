package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import org.json.JSONObject;

import io.reactivex.Observable;
import privaza.android.baselib.model.ConfigModel;

/** Config pages read by name. */
public final class GetConfigHandlerNew {
    /**
     * The class holds only static methods and cannot be instantiated.
     */
    private GetConfigHandlerNew() {}

    /** The back end's "my_orders" page: object2 {reorder, fulfillment_actions}, object4 the order's buttons. */
    public static Observable<ConfigModel> getMyOrderConfig(Context context) {
        // The request sends empty params. The answer is also stored under the "my_orders" key.
        return new GetConfigHandler(context, "my_orders", new JSONObject()).sendRequest();
    }
}
