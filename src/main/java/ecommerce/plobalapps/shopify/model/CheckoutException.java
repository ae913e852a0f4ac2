/*
 * An unchecked exception carrying only a message, so callers need not declare it for checkout
 * failures.
 */
package ecommerce.plobalapps.shopify.model;

public final class CheckoutException extends RuntimeException {
    public CheckoutException(String message) {
        super(message);
    }

}
