package ecommerce.plobalapps.shopify.model;

import java.io.Serializable;

/** The full checkout as shown in the one-page checkout. */
public class Checkout2 {

    /** A discount applied to a checkout line. */
    public static final class DiscountAllocation implements Serializable {
    }
}
