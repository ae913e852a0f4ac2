/*
 * Gathers string resource ids under Java names so code can refer to them without the R.string
 * names. Each constant holds a resource id, not text, so it has to be resolved through a Context
 * or Resources before use.
 */
package ecommerce.plobalapps.shopify;

/**
 * The library's resource keys as named constants, in the pattern of
 * privaza.android.uncaughtexception.AppResources.
 */
public final class R2 {

    /**
     * Several field names differ from the resource they point at (resultKey is R.string.add,
     * preferenceKeyPrefix is R.string.config, unavailableMessage is R.string.add_items_low). To
     * repoint a key, change the right-hand side and leave the field name that callers use.
     */
    public static final class Keys {
        public static final int unavailableMessage = R.string.add_items_low;
        public static final int cartItemKey = R.string.cart_item;
        public static final int resultKey = R.string.add;
        public static final int cart_id_key = R.string.cart_id_key;
        public static final int cart_tag = R.string.cart_tag;
        public static final int buyer_update_key = R.string.buyer_update_key;
        public static final int source_create_cart = R.string.source_create_cart;
        public static final int tag_cart_sync = R.string.tag_cart_sync;
        public static final int key_cart_status = R.string.key_cart_status;
        public static final int key_error_message = R.string.key_error_message;
        public static final int msg_no_internet = R.string.msg_no_internet;
        public static final int msg_cart_item_unavailable = R.string.msg_cart_item_unavailable;
        public static final int msg_cart_create_failed = R.string.msg_cart_create_failed;
        public static final int msg_cart_update_failed = R.string.msg_cart_update_failed;
        public static final int msg_something_went_wrong = R.string.msg_something_went_wrong;
        public static final int preferenceKeyPrefix = R.string.config;
        public static final int search_keyword = R.string.search_keyword;
    }
}
