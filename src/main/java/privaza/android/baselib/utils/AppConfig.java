package privaza.android.baselib.utils;

import android.graphics.Typeface;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.model.ImageConfigModel;
import privaza.android.baselib.model.LaunchFeature;

/**
 * App-wide state: the app's settings as read at start, and the features stacked in the container.
 */
public class AppConfig {
    /**
     * The newest feature pushed is on top; pop it to get back to the one under it.
     */
    public static Stack<Fragment> fragmentStack = new Stack<>();
    /**
     * Null until assigned at start, so code that may run earlier must check it.
     */
    public static ClientBasicInfo clientBasicInfo;
    public static List<LaunchFeature> launchFeatures = new ArrayList<>();
    /** Every feature of the app (feature_details JSON), by app_feature_id through AnalyticsTracker.getFeatureJson. */
    public static JSONArray appFeatures = new JSONArray();
    /** The checkout in progress: its id, type and the attributes sent with it. */
    public static String checkoutId = "", checkoutType = "";
    /**
     * A plain HashMap keeps no order of the attributes, unlike the LinkedHashMap used for custom
     * attributes in the cart.
     */
    public static HashMap<String, String> checkoutAttributes = new HashMap<>();
    /** Unread pull notifications (the inbox badge); the inbox sets it to 0 when it marks them read. */
    public static int notificationCount = 0;
    /** Set when the checkout must be fetched anew before it is shown again. */
    public static boolean refreshCheckout = false;
    /** The app's display settings. */
    public static AppConfig instance = new AppConfig();
    /** How product images are shown; null: square list images at the list width. */
    public ImageConfigModel imageConfigModel;
    /** Whether pull notifications are on. */
    public static boolean pullNotificationsEnabled = false;
    /** The app's text font; null: the system font. */
    public static Typeface appFont;

    /** Whether the checkout in progress buys one item now rather than the cart. */
    public static boolean isFromBuyNow = false;
    /** The store's currency and its display format, and the currency of the shipping country (the checkout sets these). */
    public String currency = "", currency_format = "";
    /**
     * These start as empty strings, never null, until the checkout sets them.
     */
    public String shippingCurrency = "", shippingCountryCode = "", shippingCurrencyCode = "", shippingCurrencyDecimal = "";
    /** The currency the shopper chose. */
    public SelectedCurrency selectedCurrency = new SelectedCurrency();

    /**
     * currency_code starts as "", never null, until a currency is chosen.
     */
    public static final class SelectedCurrency {
        public String currency_code = "";
    }

    /** Whether the app runs in the language the user chose (AppLocale). */
    public static final class Flags {
        /**
         * False by default, so the device's language is kept until this is turned on.
         */
        public static boolean enabled = false;
    }

    /** Build flags: which social logins this build offers. */
    public static final class SocialLoginFlags {
        /**
         * By default only OTP login is offered; a build turns the others on here.
         */
        public static boolean facebook = false, google = false, otp = true;
    }
}
