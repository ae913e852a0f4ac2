package ecommerce.plobalapps.shopify;

/**
 * The library's resource keys as named constants, in the pattern of
 * privaza.android.uncaughtexception.AppResources.
 */
public final class R2 {

    public static final class Keys {
        public static final int unavailableMessage = R.string.add_items_low;
        public static final int cartItemKey = R.string.cart_item;
        public static final int resultKey = R.string.add;
        public static final int cart_id_key = R.string.cart_id_key;
    }
}
