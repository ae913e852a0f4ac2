package privaza.android.baselib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;

import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.PaymentOptionsModel;

/**
 * Screen tracking (through CleverTap, when it is set up), the stored push-notification
 * setting, and the animated screen start.
 */
public class AnalyticsTracker {
    private static AnalyticsTracker instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AnalyticsTracker(Context context) {
        this.context = context.getApplicationContext();
        // The preferences file is named after the package.
        prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static synchronized AnalyticsTracker getInstance(Context context) {
        // Replaced when the caller's application context differs from the cached one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    public static void startActivity(Activity activity, Class<?> screen, int requestCode, int enterAnim,
                                     int exitAnim, String title) {
        Intent intent = new Intent(activity, screen);
        intent.putExtra("title", title);
        // The result reaches the caller under requestCode.
        activity.startActivityForResult(intent, requestCode);
        // Must follow the start call directly, or the transition does not apply to this start.
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * With write, stores value first. Returns the stored setting; notifications are on until the
     * user turns them off.
     */
    public boolean notificationSetting(boolean write, boolean value) {
        if (write) {
            // apply() updates memory at once, so the read below already sees value.
            prefs.edit().putBoolean("push_notifications_enabled", value).apply();
        }
        return prefs.getBoolean("push_notifications_enabled", true);
    }

    public void trackScreen(String screenName, Activity activity) {
        // activity is not used, so null is accepted, as setCurrentFeature passes. Without
        // CleverTap nothing is recorded and nothing fails.
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            cleverTap.recordScreen(screenName);
        }
    }

    /** The screen height in pixels. */
    public int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The app back end's base URL (ends in "/"), from the app settings. */
    public String getBaseUrl(Context context) {
        // The context argument is not used. AppConfig.clientBasicInfo must be loaded before this
        // is called.
        return AppConfig.clientBasicInfo.getBase_url();
    }

    /** Records a user action with its properties. */
    public void trackEvent(String eventName, Map<String, Object> properties) {
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            cleverTap.pushEvent(eventName, properties);
        }
    }

    /** The app feature with that app_feature_id (its feature_details JSON), or "". */
    public String getFeatureJson(String appFeatureId) {
        // The first feature with a matching id wins. The text returned is the whole feature
        // object, so callers such as isContainerFeature and getFeatureName parse it again.
        // appFeatureId must not be null.
        for (int i = 0; i < AppConfig.appFeatures.length(); i++) {
            JSONObject feature = AppConfig.appFeatures.optJSONObject(i);
            if (feature != null && appFeatureId.equals(feature.optString("app_feature_id"))) {
                return feature.toString();
            }
        }
        return "";
    }

    /** Records the event named by data's "action", with data's values and the macros as its properties. */
    public void logEvent(HashMap<String, Object> macros, JSONObject data) {
        // Macros go in first, so a key present in both takes data's value. "action" itself is also
        // sent as a property.
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>(macros);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // opt passes nested JSONObject or JSONArray values on as they are, and JSON null as
            // JSONObject.NULL.
            properties.put(key, data.opt(key));
        }
        // Without an "action" key the event is named "event".
        trackEvent(data.optString("action", "event"), properties);
    }

    /** Whether the app's feature with that app_feature_id opens in a feature container (it names its container_id). */
    public boolean isContainerFeature(String appFeatureId) {
        String feature = getFeatureJson(appFeatureId);
        try {
            // JSONException is checked. A parse failure counts as no container.
            return !feature.isEmpty() && new JSONObject(feature).has("container_id");
        } catch (JSONException e) {
            return false;
        }
    }

    /** The app theme's primary colour (toolbars, custom tabs). */
    public int getThemeColor() {
        TypedValue color = new TypedValue();
        // Resolved from the application context's theme, so an activity's own theme is not seen.
        // If colorPrimary is not found, data stays 0.
        context.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, color, true);
        return color.data;
    }

    /** A value the back end sends Base64-encoded (UTF-8), as text. */
    public String decodeValue(String value) {
        // Text that is not valid Base64 throws IllegalArgumentException. DEFAULT accepts line
        // breaks in the input.
        return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    public boolean isValidEmail(String email) {
        // Null gives false rather than an exception.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** Logs an analytics event with its parameters (the app has no analytics SDK beyond CleverTap). */
    public void logAnalyticsEvent(String eventName, Bundle params) {
        // Written only to the debug log; nothing is sent.
        Log.d("Analytics", eventName + " " + params);
    }

    /** Records an analytics event with its properties. */
    public void logAnalyticsEventProps(String eventName, Map<String, Object> properties) {
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            cleverTap.pushEvent(eventName, properties);
        }
    }

    /** Whether the app has a feature with that app_feature_id. */
    public boolean hasFeature(String appFeatureId) {
        return !getFeatureJson(appFeatureId).isEmpty();
    }

    /** The feature's icon URL, or "". */
    public String getFeatureImageUrl(JSONObject feature) {
        return feature.optString("image_url");
    }

    /** The badge colours of a feature (by feature_id): its badge_color / badge_text_color, else red on white. */
    public int getBadgeColor(String featureId) {
        return featureColor(featureId, "badge_color", Color.RED);
    }

    public int getBadgeTextColor(String featureId) {
        return featureColor(featureId, "badge_text_color", Color.WHITE);
    }

    private int featureColor(String featureId, String key, int fallback) {
        for (int i = 0; i < AppConfig.appFeatures.length(); i++) {
            JSONObject feature = AppConfig.appFeatures.optJSONObject(i);
            // Only a matching feature that has the key ends the search. One without the key lets
            // the search go on to later entries.
            if (feature != null && featureId.equals(feature.optString("feature_id")) && feature.has(key)) {
                try {
                    // parseColor takes "#RRGGBB", "#AARRGGBB" or a name such as "red". Anything
                    // else falls back.
                    return Color.parseColor(feature.optString(key));
                } catch (IllegalArgumentException notAColour) {
                    return fallback;
                }
            }
        }
        return fallback;
    }

    /** The feature now shown is tracked as the screen. */
    public void setCurrentFeature(String featureName) {
        // trackScreen ignores its activity, so null is passed.
        trackScreen(featureName, null);
    }

    /** An amount in the shop's currency (the settings' "currency"), e.g. "€12.50"; text that is no number stays as it is. */
    public String formatPrice(String amount) {
        return formatPriceWithCurrency(null, amount);
    }

    public String formatPrice(BigDecimal amount) {
        // toPlainString avoids exponent form: 1E+3 becomes "1000", giving "$1000.00" for USD.
        return formatPrice(amount == null ? null : amount.toPlainString());
    }

    /** An amount with two decimals after the symbol of the currency with that ISO code (the shop's when none). */
    public String formatPriceWithCurrency(String currencyCode, String amount) {
        // Null or "" gives "".
        if (amount == null || amount.isEmpty()) return "";
        BigDecimal value;
        try {
            // trim lets " 12.5 " parse. "12,50" is no BigDecimal and is returned unchanged.
            value = new BigDecimal(amount.trim());
        } catch (NumberFormatException notANumber) {
            return amount;
        }
        String code = currencyCode != null && !currencyCode.isEmpty() ? currencyCode
                : AppConfig.clientBasicInfo == null ? "" : AppConfig.clientBasicInfo.getCurrency();
        String symbol;
        try {
            // A code that is not ISO 4217 is shown followed by a space. A known code with no US
            // symbol gives the code itself, with no space.
            symbol = code.isEmpty() ? "" : Currency.getInstance(code).getSymbol(Locale.US);
        } catch (IllegalArgumentException unknown) {
            symbol = code + " ";
        }
        // Half-up to two places for every currency: 12.345 gives 12.35 and 12.344 gives 12.34.
        // Currencies without a minor unit also get two decimals.
        return symbol + value.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** The screen width in pixels. */
    public int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Text with HTML character references (a currency symbol such as "&#36;") as HTML to parse. */
    public String toHtmlText(String text) {
        // Only "&amp;" is undone: "&amp;#36;" becomes "&#36;", which the HTML parser turns into
        // "$".
        return text == null ? "" : text.replace("&amp;", "&");
    }

    /** Whether events go anywhere (CleverTap is set up). */
    public boolean isTrackingEnabled() {
        return AppDataHandler.getCleverTapInstance(context) != null;
    }

    /** The shopper went to pay the checkout with that payment option. */
    public void trackCheckout(String checkoutId, PaymentOptionsModel paymentOption) {
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        properties.put("Checkout Id", checkoutId);
        // A null option is sent as "", so the property is always present.
        properties.put("Payment Option", paymentOption == null ? "" : paymentOption.getName());
        trackEvent("Checkout Payment", properties);
    }

    public void logEvent(String eventName, Context context) {
        // context is not used, and the event carries no properties.
        trackEvent(eventName, new LinkedHashMap<>());
    }

    public void sendSelectAddressAnalytics(Context context, AddressModel address, float amount) {
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        // A null address is sent as "", so the property is always present.
        properties.put("Country", address == null ? "" : address.getCountry());
        properties.put("Amount", amount);
        trackEvent("Address Selected", properties);
    }

    public void sendSelectedShippingAnalytics(Context context, Object shippingRate, float amount) {
        LinkedHashMap<String, Object> properties = new LinkedHashMap<>();
        // String.valueOf gives "null" for null and toString() for anything else.
        properties.put("Shipping Rate", String.valueOf(shippingRate));
        properties.put("Amount", amount);
        trackEvent("Shipping Selected", properties);
    }

    /** Whether order screens show the payment status (the settings' "show_financial_status"). */
    public boolean isFinancialStatusVisible() {
        return setting("show_financial_status");
    }

    /** Whether order screens show the fulfillment status (the settings' "show_fulfillment_status"). */
    public boolean isFulfillmentStatusVisible() {
        return setting("show_fulfillment_status");
    }

    /** Whether order lines show the product's title as the store has it now (the settings' "fetch_product_titles"). */
    public boolean isProductTitleFetchEnabled() {
        return setting("fetch_product_titles");
    }

    private boolean setting(String key) {
        // False when the settings are not loaded or the key is missing. optBoolean also accepts
        // the strings "true" and "false".
        return AppConfig.clientBasicInfo != null && AppConfig.clientBasicInfo.toJson().optBoolean(key);
    }

    /** Each word with a capital first letter: "partially fulfilled" gives "Partially Fulfilled". */
    public String toTitleCase(String text) {
        // text must not be null. The underscore is kept and later letters are left as they are:
        // "partially_fulfilled" gives "Partially_Fulfilled", and "PAID" stays "PAID".
        StringBuilder out = new StringBuilder(text.length());
        boolean wordStart = true;
        for (char c : text.toCharArray()) {
            out.append(wordStart ? Character.toTitleCase(c) : c);
            wordStart = Character.isWhitespace(c) || c == '_';
        }
        return out.toString();
    }

    /** The feature_name of the app's feature with that app_feature_id, or the id itself. */
    public String getFeatureName(String appFeatureId) {
        String feature = getFeatureJson(appFeatureId);
        try {
            // JSONException is checked. A parse failure also falls back to the id.
            return feature.isEmpty() ? appFeatureId : new JSONObject(feature).optString("feature_name", appFeatureId);
        } catch (JSONException e) {
            return appFeatureId;
        }
    }

    /** Even gaps between the cells of a grid of spanCount columns (and at its edges with includeEdge). */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        private final int spanCount, spacing;
        private final boolean includeEdge;

        public SpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view), column = position % spanCount;
            if (includeEdge) {
                // spanCount 3, spacing 12: the columns get left/right of 12/4, 8/8 and 4/12, so
                // each inner gap is 4+8 or 8+4 = 12, and the outer edges get 12. Integer division
                // can leave a gap one pixel off when spacing is not a multiple of spanCount.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;
                // Only the first row gets a top gap, but every row gets a bottom one, so rows sit
                // spacing apart.
                if (position < spanCount) outRect.top = spacing;
                outRect.bottom = spacing;
            } else {
                // spanCount 3, spacing 12: left/right of 0/8, 4/4 and 8/0, giving inner gaps of 12
                // and no outer edges.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // Every row but the first gets spacing above it, and no row gets a bottom gap.
                if (position >= spanCount) outRect.top = spacing;
            }
        }
    }
}
