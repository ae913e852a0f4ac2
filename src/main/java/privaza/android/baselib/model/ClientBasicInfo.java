package privaza.android.baselib.model;

import org.json.JSONObject;

/** The app's identity and shop, from the app settings. */
public class ClientBasicInfo {
    /**
     * Holds the settings object itself, not a copy. Every getter reads it on each call, so edits
     * to it show through.
     */
    private final JSONObject json;
    /** The language the user chose in the app, or null. */
    public Language selectedLanguage;

    /**
     * Getters use optString and optBoolean, so a missing key reads as "" or false, never null.
     */
    public ClientBasicInfo(JSONObject json) {
        this.json = json;
    }

    public String getApp_id() {
        return json.optString("app_id");
    }

    /** The app's key at the app back end. */
    public String getApp_key() {
        return json.optString("app_key");
    }

    /** A preview build of the app (the app builder's preview), not the published app. */
    public boolean is_preview_app() {
        return json.optBoolean("is_preview_app");
    }

    public String getMyshopify_domain() {
        return json.optString("myshopify_domain");
    }

    /** The shop's Storefront API access token. */
    public String getStorefront_access_token() {
        return json.optString("storefront_access_token");
    }

    /** The app back end's base URL, ending in "/". */
    public String getBase_url() {
        return json.optString("base_url");
    }

    /** The shop's currency (ISO code). */
    public String getCurrency() {
        return json.optString("currency");
    }

    /**
     * Returns the very object the getters read. Changing it changes what they return.
     */
    public JSONObject toJson() {
        return json;
    }

    /** A language the app offers; country_code goes to the back end as App-Language. */
    public static class Language {
        public String country_code;
    }
}
