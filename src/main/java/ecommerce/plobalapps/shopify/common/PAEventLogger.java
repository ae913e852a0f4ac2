package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

import java.util.HashMap;

import privaza.android.baselib.utils.AppDataHandler;

/** Sends the user's choices to the engagement platform (CleverTap, when it is set up). */
public class PAEventLogger {
    private static PAEventLogger instance;

    /**
     * The context is not read; every caller shares the one instance.
     */
    public static synchronized PAEventLogger getInstance(Context context) {
        if (instance == null) {
            instance = new PAEventLogger();
        }
        return instance;
    }

    /** Subscribes or unsubscribes the user's profile from push messages. */
    public void setUsersNotification(Context context, boolean enabled) {
        // Without a CleverTap instance the call does nothing.
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            HashMap<String, Object> profile = new HashMap<>();
            // True subscribes the profile to push messages, false unsubscribes it.
            profile.put("MSG-push", enabled);
            cleverTap.pushProfile(profile);
        }
    }

    /** Records that a link (a notification, an account row) opened an app feature. */
    public void sendFeatureLinkedEvent(Context context, String appFeatureId, String featureName, String sourceScreen) {
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(context);
        if (cleverTap != null) {
            HashMap<String, Object> event = new HashMap<>();
            event.put("App Feature Id", appFeatureId);
            event.put("Feature Name", featureName);
            event.put("Source Screen", sourceScreen);
            // The key strings become the event's property names on the platform, so renaming one
            // records a different property.
            cleverTap.pushEvent("Feature Linked", event);
        }
    }
}
