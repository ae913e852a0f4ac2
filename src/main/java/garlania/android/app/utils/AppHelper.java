package garlania.android.app.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import garlania.android.app.orders.CartFragment;
import garlania.android.app.orders.SettingsFragment;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AppConfig;

/** The app's details and the screen of each feature. */
public class AppHelper {
    private static AppHelper instance;

    public static synchronized AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    public JSONObject getAppDetails(Context context) {
        return AppConfig.clientBasicInfo != null ? AppConfig.clientBasicInfo.toJson() : new JSONObject();
    }

    public String getErrorTitle() {
        return ApiKeys.ERROR_REPORT_KEY;
    }

    public String getErrorMessage() {
        return ApiKeys.ERROR_REPORT_TOKEN;
    }

    /** The fragment for the feature's container_id, or null when this app has no such screen. */
    public Fragment createFragment(Activity activity, JSONObject featureDetails) {
        switch (featureDetails.optString("container_id")) {
            case "CONTAINER_SETTINGS":
                return new SettingsFragment();
            case "2":
                return new CartFragment();
            default:
                return null;
        }
    }
}
