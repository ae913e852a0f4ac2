package ecommerce.plobalapps.shopify.data.util;

/**
 * Returning the value lets a check wrap an assignment.
 */
public final class ValidationUtils {
    /** Returns the value, or throws NullPointerException with the message when it is null. */
    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
