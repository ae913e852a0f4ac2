package ecommerce.plobalapps.shopify.repository;

/** A Storefront call that failed: the store's error message, or the caller's. */
public class RepositoryException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it.
     */
    public RepositoryException(String message) {
        super(message);
    }
}
