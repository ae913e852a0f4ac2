/*
 * Selects a payment's idempotency key, next action URL, ready flag and error message, plus the
 * completion time of its checkout.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

public final class PaymentStatusQuery implements Storefront.PaymentQueryDefinition {
    private static void addCompletedAtFields(Storefront.CheckoutQuery query) {
        query.completedAt();
    }
    @Override
    public void define(Storefront.PaymentQuery query) {
        query
                .idempotencyKey()
                .nextActionUrl()
                .ready()
                .checkout(PaymentStatusQuery::addCompletedAtFields)
                .errorMessage()
        ;
    }
}
