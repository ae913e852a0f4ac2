/*
 * Removes the checkout's discount code through checkoutDiscountCodeRemove and then clears the
 * discount SDKUtility keeps locally.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;

import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout2;
import privaza.android.baselib.callbacks.TaskCallback;

/** Takes the discount code off the checkout and forgets the buyer's local discount; completes with the checkout. */
public class RemoveCouponTask extends CheckoutTask {

    public RemoveCouponTask(int what, Object replyTo, Context context, Bundle bundle, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Object run() throws Exception {
        ID id = checkoutId();
        Checkout2 checkout = store(mutate(m -> m.checkoutDiscountCodeRemove(id, CheckoutTask::select)).getCheckoutDiscountCodeRemove());
        // Cleared only after the mutation and store returned, so a failed removal leaves the local
        // discount in place.
        SDKUtility.getInstance(context).setLocalDiscount(null);
        return checkout;
    }
}
