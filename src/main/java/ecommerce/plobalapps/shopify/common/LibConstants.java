/*
 * Holds the shared constants: Bundle and message keys, integer codes that tag requests and
 * responses, and path or query fragments that callers join onto a store base URL. Paired request
 * and response names share one number, such as PRODUCT_REQUEST and PRODUCT_RESPONSE both 3. Most
 * REST paths are built from API_VERSION at compile time. Placeholder tokens inside some paths must
 * be replaced by the caller before use.
 */
package ecommerce.plobalapps.shopify.common;

public class LibConstants {
    public static final String RESPONSE="RESPONSE";
    public static final String POLICIES_RESPONSE="POLICIES_RESPONSE";
    public static final String PAGE_RESPONSE="PAGE_RESPONSE";
    /**
     * Key "adapter_position", which CartHelper copies from the request to the result Bundle, as it
     * does PRODUCT_POSITION.
     */
    public static final String ADAPTER_POSITIOM="adapter_position";
    public static final String PRODUCT_POSITION="product_position";


    /**
     * Codes only need to be distinct here. They are neither contiguous (7 is unused) nor in order
     * (PAGE_RESPONSE 10 follows 11), so don't treat them as a range.
     */
    public static class RESPONSE_TYPE {
        public static final int SMART_COLLECTION_RESPONSE = 1;
        public static final int SMART_COLLECTION_IMAGE_DOWNLOAD_RESPONSE = 2;
        public static final int PRODUCT_RESPONSE = 3;
        public static final int ORDER_RESPONSE=4;
        public static final int TRANSACTION_RESPONSE=5;
        public static final int CUSTOM_COLLECTION_RESPONSE=6;
        public static final int LOGIN_RESPONSE=8;
        public static final int SHOP_JSON_RESPONSE=9;
        public static final int ALL_PRODUCT_RESPONSE = 11;
        public static final int PAGE_RESPONSE = 10;
        public static final int POLICIES_RESPONSE=12;
    }


    /**
     * Codes 1 to 12 match the response codes of the same name; codes from 15 upward have no
     * counterpart in RESPONSE_TYPE.
     */
    public static class REQUEST_TYPE {
        public static final int SMART_COLLECTION_REQUEST = 1;
        public static final int SMART_COLLECTION_IMAGE_DOWNLOAD_REQUEST = 2;
        public static final int PRODUCT_REQUEST = 3;
        public static final int ORDER_REQUEST=4;
        public static final int CUSTOM_COLLECTION_REQUEST=6;
        public static final int LOGIN_REQUEST=8;
        public static final int SHOP_JSON_REQUEST=9;
        public static final int ALL_PRODUCT_REQUEST = 11;
        public static final int PAGE_REQUEST = 10;
        public static final int POLICIES_REQUEST = 12;
        public static final int ALL_CATEGORY_REQUEST=15;
        public static final int CATEGORY_SUBCATEGORY_PRODUCTS_REQUEST=16;
        public static final int CART_OUTOFSTOCK_REQUEST=18;
        public static final int HOME_PAGE_BANNERS_REQUEST=19;
        public static final int PAGES_REQUEST=20;
        public static final int FEATURED_PRODUCTS = 21;
        public static final int CUSTOMER_ACCOUNT_SETTINGS = 22;
        public static final int ALL_CATEGORY_PREVIEW_REQUEST=23;
        public static final int GET_COUNTRY_LIST_REQUEST=24;
        public static final int CONTACT_US_REQUEST =25;

        public static final int CHECKOUT_ADMIN_REQUEST=26;
        public static final int Collections_METAFIELDS_ADMIN_REQUEST=28;
        /**
         * Listed after 28, so a new code must be checked against every value, not just the last
         * line.
         */
        public static final int PRODUCT_METAFIELDS_ADMIN_REQUEST=27;
    }

    /**
     * Each key's string equals its field name.
     */
    public static class MESSAGES {
        public static final String INDEX = "INDEX";
        public static final String VARIANT_INDEX = "VARIANT_INDEX";
        public static final String STATUS = "STATUS";
        public static final String IMG_URL = "IMG_URL";
        public static final String PRODUCT = "PRODUCT";
        public static final String app_token = "app_token";
        public static final String sdk_app_id = "sdk_app_id";
        public static final String sdk_api_key = "sdk_api_key";
        public static final String mobile_api_key = "mobile_api_key";
        public static final String app_api_key = "app_api_key";
        public static final String mobile_channel_id = "mobile_channel_id";
        public static final String proxy_url = "proxy_url";
        public static final String shop_url = "shop_url";
        public static final String shop_name = "shop_name";
    }

    public static class URL {
        /**
         * Changing API_VERSION changes every path concatenated with it. ORDER_BASE_URL carries its
         * own fixed version and the two metafields paths carry none, so they are unaffected.
         */
        public static final String API_VERSION = "2022-04";
        public static final String GRAPH_QL = "/admin/api/"+API_VERSION+"/graphql.json";
        public static final String SMART_COLLECTION_URL = "/admin/api/"+API_VERSION+"/smart_collections.json";
        /**
         * Entries starting with "?func=" are query strings, not paths, and are appended after a
         * base URL.
         */
        public static final String ALL_CATEGORY_URL = "?func=getNavigationLinks";
        public static final String ALL_CATEGORY_PREVIEW_URL = "?func=getNavigationLinks&app=preview";
        public static final String CUSTOM_COLLECTION_URL = "/admin/api/"+API_VERSION+"/custom_collections.json";
        public static final String ORDER_BASE_URL = "/admin/api/2021-04/orders/";
        /**
         * "<product_id>" must be replaced before the request; product 123 gives "/admin/api/" +
         * API_VERSION + "/products/123/images.json".
         */
        public static final String PRODUCT_IMAGES_BY_ID = "/admin/api/"+API_VERSION+"/products/<product_id>/images.json";
        public static final String PRODUCT_METAFIELDS = "/admin/products/<product_id>/metafields.json";
        public static final String COLLECTIONS_METAFIELDS = "/admin/collections/<id>/metafields.json";
        public static final String PRODUCT_ALL_URL = "/admin/api/"+API_VERSION+"/products.json";
        /**
         * Ends with "collection_id=", so the id is appended directly: 45 gives
         * "...products.json?collection_id=45".
         */
        public static final String PRODUCT_URL = "/admin/api/"+API_VERSION+"/products.json?collection_id=";
        public static final String CATEGORY_SUBCATEGORY_PRODUCTS_URL = "?func=getProductsListing&categories_url=";
        /**
         * These paths use "{order_id}" braces, not the angle brackets above, so code that fills
         * one style won't fill the other.
         */
        public static final String ORDER_CANCEL_URL = "/admin/api/"+API_VERSION+"/orders/{order_id}/cancel.json";
        public static final String REFUND_CALCULATE = "/admin/api/"+API_VERSION+"/orders/{order_id}/refunds/calculate.json";
        public static final String REFUND_CREATE = "/admin/api/"+API_VERSION+"/orders/{order_id}/refunds.json";
        public static final String ORDER_URL = "/admin/api/"+API_VERSION+"/orders.json";
        public static final String POLICIES_URL = "/admin/api/"+API_VERSION+"/policies.json";
        public static final String PAGES_URL = "?func=getPages&auth=";
        public static final String PAGE_URL = "/admin/api/"+API_VERSION+"/pages.json";
        public static final String LOGIN_URL = "/account/";
        public static final String SHOP_JSON_URL = "/admin/api/"+API_VERSION+"/shop.json";
        public static final String HOME_PAGE_BANNERS_URL="?func=getHomePageResources";
        public static final String FEATURED_PRODUCT_URL="?func=getPaginatedProductsByCollection&collection=featured_mobile_products";
        public static final String CUSTOMER_ACCOUNT_SETTINGS_URL="?func=getCustomerAccountSetting";
        public static final String COUNTRY_LIST_URL="/admin/api/"+API_VERSION+"/countries.json";
        public static final String SEARCH_CUSTOMER_DETAILS_URL="/admin/api/"+API_VERSION+"/customers/search.json";
        /**
         * Ends with "last_characters:", so the caller appends the card's trailing characters to
         * form the query.
         */
        public static final String gift_card = "/admin/api/"+API_VERSION+"/gift_cards/search.json?query=last_characters:";
        public static final String CHECKOUT_ADMIN_URL = "/admin/api/"+API_VERSION+"/checkouts/";

        // GraphQL global id prefixes
        public static final String API_PRODUCT_ID = "gid://shopify/Product/";
        public static final String API_PRODUCT_VARIENT = "gid://shopify/ProductVariant/";
        public static final String API_COLLECTION_ID = "gid://shopify/Collection/";
        public static final String API_SELLING_PLAN_ID = "gid://shopify/SellingPlan/";
        public static final String API_ORDER_ID = "gid://shopify/Order/";

        public static final String API_MAILING_ADDRESS = "gid://shopify/MailingAddress/";
        public static final String API_CUSTOMER_ID = "gid://shopify/Customer/";
    }
}
