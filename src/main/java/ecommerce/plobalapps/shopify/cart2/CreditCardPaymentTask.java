package ecommerce.plobalapps.shopify.cart2;

import android.app.Activity;

import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.checkout.CheckoutRepository;
import ecommerce.plobalapps.shopify.checkoutquery.PaymentStatusQuery;
import ecommerce.plobalapps.shopify.model.ApiError;
import ecommerce.plobalapps.shopify.model.Checkout2;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * Polls the card payment ServiceTask made for the checkout until the store has processed it:
 * completes with an ApiError naming the order (orderId) when the checkout is paid; fails with the
 * store's message when the payment was declined, or when it is still not processed after polling.
 */
public class CreditCardPaymentTask extends CheckoutTask {
    /**
     * Up to 10 reads, one second apart: about 9 seconds of waiting, plus the requests, before the
     * task gives up.
     */
    private static final int TRIES = 10;
    private final String checkoutId;

    public CreditCardPaymentTask(Activity activity, String checkoutId, String paymentType, TaskCallback callback) {
        super(activity, callback);
        this.checkoutId = checkoutId;
    }

    @Override
    protected Object run() throws Exception {
        Checkout2 checkout = current();
        // The stored checkout must be the one the payment was made for, and it must have a payment
        // id.
        if (!checkout.id.equals(checkoutId) || checkout.paymentId == null) throw new Failure(context.getString(R.string.msg_checkout_not_found));
        ID paymentId = new ID(checkout.paymentId);
        for (int i = 0; i < TRIES; i++) {
            // There is no wait before the first read.
            if (i > 0) Thread.sleep(1000);
            Storefront.Payment payment = (Storefront.Payment) CheckoutRepository.data(client().queryGraph(
                    Storefront.query(r -> r.node(paymentId, n -> n.onPayment(new PaymentStatusQuery())))).execute()).getNode();
            // A payment that is not ready yet is read again on the next try.
            if (!Boolean.TRUE.equals(payment.getReady())) continue;
            // A ready payment with an error message was declined, and that message is the failure.
            if (payment.getErrorMessage() != null) throw new Failure(payment.getErrorMessage());
            // The reload stores the paid checkout and provides its orderId.
            return new ApiError(checkoutId, null, reload().orderId);
        }
        throw new Failure(context.getString(R.string.msg_payment_pending));
    }
}
