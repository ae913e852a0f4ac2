package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

import java.util.HashMap;

import privaza.android.baselib.utils.AppDataHandler;

/** Sends the user's choices to the engagement platform (CleverTap, when it is set up). */
public class PAEventLogger {
    private static PAEventLogger instance;

    public static synchronized PAEventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new PAEventLogger();
        }
        return instance;
    }

    /** Subscribes or unsubscribes the user's profile from push messages. */
    public void setUsersNotification(Context context, boolean enabled) {
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            HashMap<String, Object> profile = new HashMap<>();
            profile.put("MSG-push", enabled);
            cleverTap.pushProfile(profile);
        }
    }

    /** Records that the user opened a feature from another screen (e.g. a row of the account page). */
    public void sendFeatureLinkedEvent(Context context, String appFeatureId, String featureName, String sourceScreen) {
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            HashMap<String, Object> event = new HashMap<>();
            event.put("app_feature_id", appFeatureId);
            event.put("feature_name", featureName);
            event.put("source_screen", sourceScreen);
            cleverTap.pushEvent("Feature Linked", event);
        }
    }
}
