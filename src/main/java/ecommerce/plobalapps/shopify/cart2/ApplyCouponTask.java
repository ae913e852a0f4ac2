package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;

import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.util.Collections;
import java.util.List;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Checkout2;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * Applies the code under tag_code to the checkout: as a discount code, else (the store knows no
 * such discount) as a gift card. A discount becomes the buyer's local discount as well. Completes
 * with the checkout; fails with the store's message.
 */
public class ApplyCouponTask extends CheckoutTask {
    private final String code;

    public ApplyCouponTask(int what, Object replyTo, Context context, Bundle bundle, TaskCallback callback) {
        super(context, callback);
        // A missing tag_code gives an empty code. Surrounding spaces are dropped before the code
        // is sent.
        code = bundle.getString(context.getString(R.string.tag_code), "").trim();
    }

    @Override
    protected Object run() throws Exception {
        ID id = checkoutId();
        // The code is tried as a discount first.
        Storefront.CheckoutDiscountCodeApplyV2Payload discount = mutate(m -> m.checkoutDiscountCodeApplyV2(code, id, CheckoutTask::select)).getCheckoutDiscountCodeApplyV2();
        // Any answer other than DISCOUNT_NOT_FOUND as the first error goes to store(), including
        // other errors. store() then fails with that error's message.
        if (!notFound(discount.getCheckoutUserErrors(), "DISCOUNT_NOT_FOUND")) {
            Checkout2 checkout = store(discount);
            // store() has just set the session from the checkout's discount code; that session
            // becomes the buyer's local discount.
            SDKUtility.getInstance(context).setLocalDiscount(Checkout.getSession());
            return checkout;
        }
        Storefront.CheckoutGiftCardsAppendPayload giftCard = mutate(m -> m.checkoutGiftCardsAppend(Collections.singletonList(code), id, CheckoutTask::select)).getCheckoutGiftCardsAppend();
        // When the store knows neither a discount nor a gift card, the discount answer is used.
        // The failure then carries the discount's message.
        return store(notFound(giftCard.getCheckoutUserErrors(), "GIFT_CARD_NOT_FOUND") ? discount : giftCard);
    }

    private static boolean notFound(List<Storefront.CheckoutUserError> errors, String code) {
        // Only the first error's code is checked.
        return errors != null && !errors.isEmpty() && code.equals(errors.get(0).getCode());
    }
}
