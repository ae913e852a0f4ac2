package garlania.android.app.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.orders.PullNotificationsFragment;
import garlania.android.app.orders.CartFragment;
import garlania.android.app.orders.SettingsFragment;
import garlania.android.app.webpage.WebPageFragmentFactory;
import garlania.android.app.orders.EditProfileFragment;
import garlania.android.app.orders.ProfileFragment;
import garlania.android.app.orders.SettingsFragment;
import privaza.android.baselib.model.AddressModel;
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

    /** The signed-in customer (id, email, first_name, last_name; the address when given) for a web page; empty when signed out. */
    public JSONObject getCustomerJson(Context context, AddressModel address) throws JSONException {
        JSONObject json = new JSONObject();
        Customer customer = SDKUtility.getCustomer();
        if (customer != null) {
            json.put("customer_id", customer.id).put("email", customer.email)
                    .put("first_name", customer.firstName).put("last_name", customer.lastName);
        }
        if (address != null) json.put("address", new JSONObject(new Gson().toJson(address)));
        return json;
    }

    /** The app and the signed-in customer, as the app's web pages and integrations are sent them. */
    public JSONObject getAppData(Context context, AddressModel address) throws JSONException {
        JSONObject data = new JSONObject().put("app_id", AppConfig.clientBasicInfo.getApp_id()).put("platform", "android");
        SDKUtility.getInstance(context);
        Customer customer = SDKUtility.getCustomer();
        if (customer != null) {
            data.put("customer_id", customer.id).put("email", customer.email)
                    .put("first_name", customer.firstName).put("last_name", customer.lastName);
        }
        return data;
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
            case "4":
                return new WebPageFragmentFactory().createPageFragment(featureDetails.toString());
            case "31":
                return new PullNotificationsFragment();
            case "5":
                return new ProfileFragment();
            case "edit_profile_info":
                return new EditProfileFragment();
            case "2":
                return new CartFragment();
            default:
                return null;
        }
    }
}
