package privaza.android.baselib.utils;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

/** Access to the app's shared SDK instances. */
public class AppDataHandler {
    /** The CleverTap instance, or null when no credentials were set up. */
    public static CleverTapAPI getCleverTapInstance(Context context) {
        return CleverTapAPI.getDefaultInstance(context);
    }
}
