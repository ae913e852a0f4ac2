/*
 * Sets up CleverTap before super.onCreate and Intercom after it, each with credentials from
 * SharedPreferences that fall back to string resources, and keeps a static reference to itself.
 * shouldShowOtpLogin reads cached login config and integration JSON from the package-named
 * preferences and, when email login is hidden and OTP is the only social option left on, opens OTP
 * login in MainMenuContainerActivity and returns true.
 */
package garlania.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppDataHandler;
import privaza.android.baselib.utils.AppLogger;
import privaza.android.baselib.utils.ConfigurationHelper;
import privaza.android.baselib.model.ConfigModel;

public class MyApplication extends MultiDexApplication {
    private static MyApplication instance;
    private String logTag = "Analytics";


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ConfigurationHelper.applyConfiguration(this, newConfig);
    }

    @Override
    public void onCreate() {
        // instance and appContext are assigned last, so getInstance called during the CleverTap or
        // Intercom steps would create a separate object instead of returning this one.
        initCleverTap();
        super.onCreate();
        initIntercom();
        appContext=this;
        instance = this;
    }
    private void initIntercom(){
        try {
            String appid= getIntercomAppId();
            String appKey = getIntercomApiKey();
            // The getters return "NOT PRESENT" only when the key is absent, so a stored empty
            // string is passed to Intercom as it is instead of falling back to the resource.
            String intercomAppId = appid.equals("NOT PRESENT")?getString(R.string.intercom_app_id): appid;
            String intercomApiKey= appKey.equals("NOT PRESENT")?getString(R.string.intercom_api_key): appKey;
            Intercom.initialize(this, intercomApiKey, intercomAppId);
        }
        catch (Exception ex){
            // Any failure is only printed, and the app goes on without Intercom.
            ex.printStackTrace();
        }
    }

    private void initCleverTap(){
        String CLEVERTAP_ACCOUNT_ID = getCleverTapAccountId();
        String CLEVERTAP_TOKEN = getCleverTapAccessToken();
        // Empty or missing preference values fall back to resources; if either is still empty the
        // method returns before changing credentials, registering lifecycle callbacks or pushing a
        // profile.
        if (TextUtils.isEmpty(CLEVERTAP_ACCOUNT_ID)){
            CLEVERTAP_ACCOUNT_ID = getString(R.string.clever_tap_account_id);
        }
        if(TextUtils.isEmpty(CLEVERTAP_TOKEN)){
            CLEVERTAP_TOKEN = getString(R.string.clever_tap_token);
        }
        if(TextUtils.isEmpty(CLEVERTAP_ACCOUNT_ID)){
            return;
        }
        if(TextUtils.isEmpty(CLEVERTAP_TOKEN)){
            return;
        }
        CleverTapAPI.changeCredentials(CLEVERTAP_ACCOUNT_ID, CLEVERTAP_TOKEN);
        AppLogger.log(logTag, "Clever Tap Initialized");
        AppLogger.log(logTag, "Account ID "+getCleverTapAccountId());
        ActivityLifecycleCallback.register(this);
        CleverTapAPI cleverTap =
                AppDataHandler.getCleverTapInstance(getApplicationContext());
        // The profile pushed always carries the same two fields, notification_actions and
        // Code-Version.
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        String codeVersion = "116";
        hashMap.put("notification_actions", "enabled");
        hashMap.put("Code-Version", codeVersion);
        Log.e("NOTIFY_ACTION","Enabled");
        cleverTap.pushProfile(hashMap);
    }

    public String getCleverTapAccountId() {
        // Mode 0 is Context.MODE_PRIVATE; a missing key gives "", which initCleverTap treats as
        // absent.
        SharedPreferences sharedPreferences = getSharedPreferences("clever_tap", 0);
        return sharedPreferences.getString("clever_tap_account_id", "");
    }

    public String getCleverTapAccessToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("clever_tap", 0);
        return sharedPreferences.getString("clever_tap_access_token", "");
    }


    public String getIntercomAppId() {
        SharedPreferences sharedPreferences = getSharedPreferences("intercom",0);
        if(sharedPreferences.contains("intercom_app_id")){
            return sharedPreferences.getString("intercom_app_id","");
        }else{
            // The marker string lets initIntercom tell a missing key from a stored empty value.
            return "NOT PRESENT";
        }
    }

    public String getIntercomApiKey(){
        SharedPreferences sharedPreferences = getSharedPreferences("intercom", 0);
        if(sharedPreferences.contains("intercom_api_key")) {
            return sharedPreferences.getString("intercom_api_key", "");
        }else{
            return "NOT PRESENT";
        }

    }


    private static Context appContext;

    public static MyApplication getInstance() {
        // Before onCreate has run this creates an instance directly with new, which the system has
        // not attached to a context.
        if (instance == null) {
            instance = new MyApplication();
        }
        return instance;
    }

    boolean otpFound=false;
    public boolean checkOtpLogin(Activity context){

        // otpFound only mirrors the latest result of shouldShowOtpLogin.
        otpFound=false;
        Log.d("ISFOUND", "isOtp:FoundA--->"+otpFound);
        otpFound=shouldShowOtpLogin(context);

        return otpFound;
    }


    public boolean shouldShowOtpLogin(Activity context){

        ConfigModel configModel;
        try {
            configModel = new ConfigModel();
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), 0);

            // Keys are built by joining two string resources; missing entries give "" and leave
            // the model fields unset.
            String configAnalytics = sharedPref.getString(context.getString(R.string.config) + context.getString(R.string.tag_analytics_login), "");
            if (!TextUtils.isEmpty(configAnalytics)) {
                JSONObject json = new JSONObject(configAnalytics);
                if (!json.isNull("hide_email_login_option")) {
                    configModel.object6 = json.getBoolean("hide_email_login_option");
                }
            }

            String integrationAnalytics = sharedPref.getString(context.getString(R.string.integrations) + context.getString(R.string.tag_analytics_login), "");
            if (!TextUtils.isEmpty(integrationAnalytics)) {
                JSONObject json = new JSONObject(integrationAnalytics);
                if (json.has("social_login")) {
                    JSONObject socialLogin = json.getJSONObject("social_login");
                    if (socialLogin.has("arrangement")) {
                        configModel.object4 = socialLogin.getJSONArray("arrangement");
                    }
                }
            }
        }catch (Exception e){
            // Any read or parse failure returns false without opening anything.
            e.printStackTrace();
            return false;
        }

        try {
            // OTP login is considered only when hide_email_login_option is true and the
            // arrangement array is non-empty.
            if(configModel.object6!=null && configModel.object6 instanceof Boolean) {
                if ((boolean) configModel.object6) {
                    if (configModel.object4 != null && configModel.object4 instanceof JSONArray) {
                        JSONArray array = (JSONArray) configModel.object4;
                        if (array.length() > 0) {
                            // A provider with no entry in the arrangement stays true, and entries
                            // with any other type are ignored.
                            boolean facebook = true, google = true, otp = true;
                            for (int indexI = 0; indexI < array.length(); indexI++) {
                                JSONObject jsonObject = array.getJSONObject(indexI);
                                if (jsonObject != null && jsonObject.has("type")) {

                                    String type = jsonObject.getString("type");
                                    // getBoolean throws when "show" is missing, which the outer
                                    // catch turns into false.
                                    boolean show = jsonObject.getBoolean("show");
                                    if (!TextUtils.isEmpty(type)) {
                                        switch (type) {
                                            case "facebook":
                                                facebook = (show && AppConfig.SocialLoginFlags.facebook);
                                                break;
                                            case "google":
                                                google = (show && AppConfig.SocialLoginFlags.google);
                                                break;
                                            case "otp_login":
                                                otp = (show && AppConfig.SocialLoginFlags.otp);
                                                break;

                                        }
                                    }
                                }
                            }


                            // Example: facebook and google with show false and otp_login with show
                            // true, and AppConfig.SocialLoginFlags.otp true, open OTP login; drop
                            // the google entry and google stays true, so false is returned.
                            if (!facebook && !google && otp) {
                                //open otplogin if config has it
                                try {
                                    Log.d("ISFOUND", "isOtp:FoundB--->"+true);
                                    // The flag is set before the start call, and true is returned
                                    // once the conditions hold, whether or not that call threw.
                                    ApiKeys.otpLoginRequested=true;
                                    AnalyticsTracker.startActivity(context,
                                            MainMenuContainerActivity.class, 1008, R.anim.shopify_right_in, R.anim.shopify_left_out,
                                            getString(R.string.otp_login));

                                }catch (Exception e){
                                }
                                return true;
                            }
                        }
                    }
                }
            }
        }catch (Exception e){
            return false;
        }

        return false;
    }

}
