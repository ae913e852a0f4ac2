package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.model.OrderLineItem;

/** The shop session: the server cart and the checkout built from it. */
public class SDKUtility {
    private static SDKUtility instance;
    /** The checkout's lines, as the pre-checkout cart sync built them. */
    public static List<OrderLineItem> CartLineItemList = new ArrayList<>();
    private final Context context;

    private SDKUtility(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SDKUtility getInstance(Context context) {
        if (instance == null) {
            instance = new SDKUtility(context);
        }
        return instance;
    }

    public void clearCheckOut() {
        CartLineItemList = new ArrayList<>();
    }

    /** Forgets the server cart: the next sync creates a new one. */
    public void clearCart() {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .remove(context.getString(R2.Keys.cart_id_key)).apply();
    }
}
