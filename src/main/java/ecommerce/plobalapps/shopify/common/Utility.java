package ecommerce.plobalapps.shopify.common;

import android.content.Context;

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

    /** Whether a customer is signed in (kept by the login, see SDKUtility). */
    public boolean IsUserLoggedIn() {
        SDKUtility.getInstance(context);
        return SDKUtility.getCustomer() != null;
    }

    /** The variant with that id, or null. */
    public Variant getVariantByVariantId(String variantId, ArrayList<Variant> variants) {
        if (variantId == null || variants == null) {
            return null;
        }
        for (Variant variant : variants) {
            if (variantId.equals(variant.getVariants_Id())) {
                return variant;
            }
        }
        return null;
    }
}
