package ecommerce.plobalapps.shopify.common;

/** Storefront global ids from the bare numeric ids the app stores. */
public class IDutility {
    /** E.g. ("gid://shopify/ProductVariant/", "42") gives gid://shopify/ProductVariant/42. */
    public static String getEndPointwithID(String gidPrefix, String id) {
        // This only concatenates, so the id must be bare. A full gid would repeat the prefix.
        return gidPrefix + id;
    }
}
