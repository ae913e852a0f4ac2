package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;

import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.model.Checkout2;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * The checkout's shipping: action list completes with the shipping rates the store offers for its
 * address and lines (List of Checkout2.ShippingRate, asked again until the store has them ready);
 * action set_shipping_charge chooses the rate given as payload and completes with the checkout.
 */
public class RemoveLineItemTask extends CheckoutTask {
    private static final int RATE_TRIES = 5;
    private final String action;
    private final Object payload;

    public RemoveLineItemTask(int what, Object replyTo, Context context, String action, Object payload, TaskCallback callback) {
        super(context, callback);
        this.action = action;
        this.payload = payload;
    }

    @Override
    protected Object run() throws Exception {
        if (action.equals(context.getString(R.string.set_shipping_charge))) {
            // For this action, payload must be a Checkout2.ShippingRate; its handle picks the
            // rate.
            Checkout2.ShippingRate rate = (Checkout2.ShippingRate) payload;
            ID id = checkoutId();
            return store(mutate(m -> m.checkoutShippingLineUpdate(id, rate.handle, CheckoutTask::select)).getCheckoutShippingLineUpdate());
        }
        // Every other action lists the rates.
        Checkout2 checkout = reload();
        // The store prepares rates in the background. This allows up to 5 reads with 500 ms
        // between them, about 2 s of waiting in all.
        for (int i = 1; i < RATE_TRIES && checkout.shippingRateInfo == null; i++) {
            Thread.sleep(500);
            checkout = reload();
        }
        // Still not ready after every try: this fails rather than answering an empty list.
        if (checkout.shippingRateInfo == null) throw new IllegalStateException("The shipping rates are not ready");
        return checkout.shippingRateInfo.shippingRates;
    }
}
