/*
 * Reads a gift card's JSON from the bundle when built and removes that card from the current
 * checkout with checkoutGiftCardRemoveV2 when run.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.model.Checkout;
import privaza.android.baselib.callbacks.TaskCallback;

/** Takes the gift card under tag_model_json (its order summary row's JSON) off the checkout; completes with the checkout. */
public class RemoveGiftCardTask extends CheckoutTask {
    private final String giftCardJson;

    public RemoveGiftCardTask(int what, Object replyTo, Context context, Bundle bundle, TaskCallback callback) {
        super(context, callback);
        // The JSON is only read here; run parses it later.
        giftCardJson = bundle.getString(context.getString(R.string.tag_model_json));
    }

    @Override
    protected Object run() throws Exception {
        ID id = checkoutId();
        // Of the parsed card only its id is used, as the ID of the card to remove.
        Checkout.AppliedGiftCard card = new Gson().fromJson(giftCardJson, Checkout.AppliedGiftCard.class);
        ID cardId = new ID(card.id);
        return store(mutate(m -> m.checkoutGiftCardRemoveV2(cardId, id, CheckoutTask::select)).getCheckoutGiftCardRemoveV2());
    }
}
