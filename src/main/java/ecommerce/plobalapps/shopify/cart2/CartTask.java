package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;

import privaza.android.baselib.callbacks.TaskCallback;

/** Reads the checkout again from the store (after a payment elsewhere); completes with it (orderId set once it is ordered). */
public class CartTask extends CheckoutTask {

    public CartTask(int what, Object replyTo, Context context, Object payload, boolean isBuyNow, String source, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Object run() throws Exception {
        // Fails with msg_checkout_not_found when no checkout is stored or the store no longer
        // returns it.
        return reload();
    }
}
