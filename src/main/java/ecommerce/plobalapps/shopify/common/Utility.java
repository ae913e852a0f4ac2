package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import privaza.android.baselib.model.Variant;
import privaza.android.baselib.utils.AppConfig;

/** The shop's settings and lookups over its models. */
public class Utility {
    private static Utility instance;
    private final Context context;

    private Utility(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized Utility getInstance(Context context) {
        // A new application context replaces the instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Utility(context);
        }
        return instance;
    }

    /** The Storefront access token; empty when the app has no store credentials. */
    public String get_Sdk_api_key() {
        return AppConfig.clientBasicInfo != null ? AppConfig.clientBasicInfo.getStorefront_access_token() : "";
    }

    public String get_Sdk_App_ID() {
        return AppConfig.clientBasicInfo != null ? AppConfig.clientBasicInfo.getApp_id() : "";
    }

    /** The shop's Admin API credentials (HTTP Basic user and password). */
    public String getApp_api_key() {
        // Unlike the two above, these read clientBasicInfo without a null check, so it must be
        // set. optString gives "" for a missing key.
        return AppConfig.clientBasicInfo.toJson().optString("app_api_key");
    }

    public String getApp_token() {
        return AppConfig.clientBasicInfo.toJson().optString("app_token");
    }

    /** The shop's domain, where its product pages are. */
    public String getShop_url() {
        return AppConfig.clientBasicInfo.getMyshopify_domain();
    }

    /** The shop Admin API URL of a LibConstants.REQUEST_TYPE; null for a type without one. */
    public String getURL(int requestType) {
        if (requestType == LibConstants.REQUEST_TYPE.GET_COUNTRY_LIST_REQUEST) {
            return "https://" + getShop_url() + LibConstants.URL.COUNTRY_LIST_URL;
        }
        return null;
    }

    /** The names of all countries (a JSON array) as last fetched, or null. */
    public String getAllCountriesResponse() {
        return prefs().getString("all_countries_response", null);
    }

    public void setAllCountriesResponse(String response) {
        prefs().edit().putString("all_countries_response", response).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Whether a customer is signed in (the login stored one). */
    public boolean IsUserLoggedIn() {
        // getCustomer is static but reads the shop session's context, so the instance must exist
        // before the call.
        SDKUtility.getInstance(context); // the shop session keeps the customer
        return SDKUtility.getCustomer() != null;
    }

    /** The variant with that id, or null. */
    public Variant getVariantByVariantId(String variantId, ArrayList<Variant> variants) {
        if (variantId == null || variants == null) {
            return null;
        }
        for (Variant variant : variants) {
            // Calling equals on variantId tolerates variants with a null id. The first match wins.
            if (variantId.equals(variant.getVariants_Id())) {
                return variant;
            }
        }
        return null;
    }
}
