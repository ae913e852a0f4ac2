package garlania.android.app.orders;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CleverTapAPI;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import ecommerce.plobalapps.shopify.common.GetConfigHandler;
import ecommerce.plobalapps.shopify.common.PAEventLogger;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.model.Customer;
import ecommerce.plobalapps.shopify.cart2.ProfileUpdateRequest;
import ecommerce.plobalapps.shopify.cart2.notifications.NotificationFetcher;
import ecommerce.plobalapps.shopify.network.requests.JsonRequest;

import io.intercom.android.sdk.Intercom;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import privaza.android.baselib.callbacks.LogoutCallback;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.customView.DotProgressBar;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.IntegrationsModel;
import privaza.android.baselib.model.WishListItem;
import privaza.android.baselib.network.NetworkUtils;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppDataHandler;
import privaza.android.baselib.utils.ErrorReportTask;

import garlania.android.app.MainMenuContainerActivity;
import garlania.android.app.MyApplication;
import garlania.android.app.R;
import garlania.android.app.activities.BaseActivity;
import garlania.android.app.activities.LoginActivity;
import garlania.android.app.activities.LoginRegisterActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.activities.TrackOrderActivity;
import garlania.android.app.services.RequestService;
import garlania.android.app.utils.ActionUtils;
import garlania.android.app.utils.AppHelper;
import garlania.android.app.utils.AppLogger;
import garlania.android.app.utils.BaseJsBridge;
import garlania.android.app.utils.CheckoutCallback;
import garlania.android.app.view.ErrorTextSpan;
import garlania.android.app.webpage.WebPageFragment;

public class ProfileFragment extends BaseFragment implements CTInboxListener, Dialogs.DialogCallback{
    private  LinearLayout integrationsContainer,featuresContainer;
    private AddressListFragment addressFragment;
    private ArrayList<IntegrationsModel> integrations;
    private TextView userEmail,userName;
    private ErrorTextSpan errorSpan;
    private LayoutInflater inflater = null;
    private FrameLayout loaderContainer;
    private Button loginButton;
    private TextView changePasswordButton,editProfileButton, deleteAccountButton;
    private RelativeLayout orderLayout,addressLayout,favoritesLayout;
    private View rootView = null;
    private CheckoutCallback containerCallback;
    private Messenger messenger;
    private Customer customer;
    private LinearLayout editProfileLayout;
    private ArrayList<WishListItem> wishList = null;
    private boolean logoutDialogShowing = false;
    private boolean autoRefresh = true;
    private boolean passwordUpdating = false;
    private BottomSheetDialog passwordDialog;
    private PAEventLogger eventLogger2;
    private boolean isInMainContainer;
    private AppHelper appHelper;
    /**
     * This reloads the account config, and with it the integrations, feature rows and login state,
     * when profile content changes.
     */
    BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAccountConfig();
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLogger.log("ProPg-onCreateView");
        this.inflater = inflater;
        rootView = inflater.inflate(R.layout.fragment_profile_35, container, false);
        initViews();
        // initViews has already run by this point, so eventLogger2, appHelper and errorSpan are
        // still null during it. They are read only in click handlers and in main-thread callbacks
        // that arrive after onCreateView returns. Any use added to initViews' synchronous path
        // would find them null.
        eventLogger2 = PAEventLogger.getInstance(activity);
        appHelper = AppHelper.getInstance();
        errorSpan = new ErrorTextSpan(AppConfig.appFont);
        // true when hosted by the feature container (MainMenuContainerActivity)
        if (activity.getClass().getSimpleName().equals(MainMenuContainerActivity.class.getSimpleName())) {
            isInMainContainer = true;
        }

        //register receiver
        LocalBroadcastManager.getInstance(activity).registerReceiver(pullNotificationReceiver, new IntentFilter("pull_notifications_update_broadcast"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(userUpdateReceiver, new IntentFilter("user_update_broadcast"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(profileUpdateReceiver, new IntentFilter("profile_page_content_update_broadcast"));
        handleArguments(getArguments());
        baseUtility.trackScreen(getString(R.string.tag_analytics_my_profile), getActivity());
        return rootView;
    }

    /**
     * REDIRECT_TO "addresses" opens the address list only for a logged-in user whose customer is
     * already known. The event is tracked whether or not the device is online.
     */
    public void handleArguments(Bundle bundle) {
        if (bundle != null) {
            if (bundle.containsKey("REDIRECT_TO")) {
                if (bundle.getString("REDIRECT_TO").equalsIgnoreCase("addresses")) {
                    if (Utility.getInstance(activity.getApplicationContext()).IsUserLoggedIn()) {
                        if (SDKUtility.getCustomer() != null) {
                            if (connectionHelper.isConnected()) {
                                showAddressList();
                            } else {
                                showToast(getString(R.string.check_internet));
                            }
                            trackScreenEvent(activity.getString(R.string.tag_source_screen_my_profile), "Address Viewed");
                        }
                    }
                }
            }
        }
    }

    private void initViews() {
        AppLogger.log("ProPg-initComponents");
        // The host activity must implement CheckoutCallback, and dispatchRequest also needs it to
        // be a BaseActivity. Any other host throws here.
        containerCallback = (CheckoutCallback) activity;
        messenger = new Messenger(new MessageHandler());
        loaderContainer = rootView.findViewById(R.id.loaderCnt);
        addressLayout = rootView.findViewById(R.id.profile_35_address_relativeLayout);
        orderLayout = rootView.findViewById(R.id.profile_35_my_order_relativeLayout);
        favoritesLayout = rootView.findViewById(R.id.profile_35_fav_relativeLayout);
        userName = rootView.findViewById(R.id.profile_35_user_name);
        userEmail = rootView.findViewById(R.id.profile_35_user_email);
        integrationsContainer = rootView.findViewById(R.id.profile_top_integrations);
        featuresContainer = rootView.findViewById(R.id.profile_35_features_integrations);
        editProfileLayout = rootView.findViewById(R.id.layout_edit_profile);
        editProfileButton = rootView.findViewById(R.id.btn_edit_profile);
        changePasswordButton = rootView.findViewById(R.id.btn_change_password);
        editProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name", getString(R.string.edit_profile));
                    featureDetails.put("container_id", "edit_profile_info");
                    Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                    intent.putExtra("feature_details", featureDetails.toString());
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } catch (Exception e) {
                }
            }
        });
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChangePasswordDialog();
            }
        });
        loginButton = rootView.findViewById(R.id.profile_35_login_button);
        deleteAccountButton = rootView.findViewById(R.id.btn_delete_account);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's text stands in for the login state, so every place that changes the
                // state must also set this text. Those places are handleLoginState,
                // handleLoginStatus and onActivityResult.
                if (loginButton.getText().toString().equals(getString(R.string.title_login))) {
                    AppLogger.log("ProPg-btn_myprofile_login-setOnClickListener");
                    if (!MyApplication.getInstance().checkOtpLogin(requireActivity())) {
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("isFromPlaceOrder", true);
                        intent.putExtra(activity.getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_profile));
                        intent.putExtra("is_guest_login", false);
                        // Request code 201 is handled in onActivityResult. A result whose "login"
                        // extra is 10 switches the page to the logged-in state.
                        startActivityForResult(intent, 201);
                        getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                    }
                } else {
                    AppLogger.log("ProPg-relativelayout_logout-setOnClickListener");
                    showLogoutDialog(getString(R.string.dialog_logout_message), true);
                }
            }
        });
        deleteAccountButton.setOnClickListener(this::onDeleteAccountClick);
        // The default instance can be null, in which case no inbox listener is set. The listener
        // callbacks on this page are empty.
        CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(activity);
        if (cleverTap != null) {
            cleverTap.setCTNotificationInboxListener(this);
            cleverTap.initializeInbox();
        }
        favoritesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AppLogger.log("ProPg-favRelativeLayout-setOnClickListener");
                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name", activity.getString(R.string.label_favorite));
                    featureDetails.put("container_id", "6");
                    featureDetails.put("favourite", true);

                    Intent intent = new Intent(getActivity().getApplicationContext(), MainMenuContainerActivity.class);
                    intent.putExtra("feature_details", featureDetails.toString());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);


                    // The tab switch is requested after the favourites screen has been started.
                    containerCallback.changeTab(ProfileFragment.this.getResources().getString(R.string.config_shop_profile), "change_tab_to_favourite");
                    trackScreenEvent(activity.getString(R.string.tag_source_screen_my_profile), "Favorites Viewed");
                    trackAnalyticsEvent(activity.getString(R.string.tag_source_screen_my_profile), "favorites_viewed");
                } catch (Exception ex) {
                    new ErrorReportTask(activity, ex, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getContext().getClass().getSimpleName()).execute();
                }
            }
        });
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.log("ProPg-myOrderRelativeLayout-setOnClickListener");
                if (connectionHelper.isConnected()) {
                    try {
                        // Both ids default to "0" when unset. Only a resolved action of "1" opens
                        // the orders container, and every other value opens TrackOrderActivity.
                        String featureId = prefs.getString(getString(R.string.tag_source_screen_my_orders) + "layout_id", "0");
                        String fallbackFeatureId = prefs.getString(getString(R.string.tag_source_screen_my_orders) + "fallback_layout_id", "0");
                        String action = ActionUtils.INSTANCE.resolveLayout(featureId, fallbackFeatureId);
                        if (action.equals("1")) {
                            JSONObject featureDetails = new JSONObject();
                            featureDetails.put("feature_name", getString(R.string.my_orders));
                            featureDetails.put("container_id", "CONTAINER_MY_ORDERS");
                            Intent intent = new Intent(getActivity().getApplicationContext(), MainMenuContainerActivity.class);
                            intent.putExtra("feature_details", featureDetails.toString());
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        } else {
                            Intent intent = new Intent(getActivity(), TrackOrderActivity.class);
                            startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                    } catch (Exception e) {
                    }
                    trackScreenEvent(activity.getString(R.string.tag_source_screen_my_profile), "My Orders Viewed");
                    trackAnalyticsEvent(activity.getString(R.string.tag_source_screen_my_profile), "my_order_viewed");
                } else {
                    showToast(getString(R.string.internet_unavailble));
                }

            }
        });
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogger.log("ProPg-myAddressRelativeLayout-setOnClickListener");
                if (connectionHelper.isConnected()) {
                    showAddressList();
                } else {
                    showToast(getString(R.string.check_internet));
                }
                trackScreenEvent(activity.getString(R.string.tag_source_screen_my_profile), "Address Viewed");
                trackAnalyticsEvent(activity.getString(R.string.tag_source_screen_my_profile), "address_viewed");

            }
        });
        RelativeLayout notificationLayout = rootView.findViewById(R.id.profile_35_notification_relativeLayout);
        notificationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject featureDetails = new JSONObject();
                    featureDetails.put("feature_name", getString(R.string.settings));
                    featureDetails.put("container_id", "CONTAINER_SETTINGS");
                    featureDetails.put("app_details",appHelper.getAppDetails(activity));
                    featureDetails.put("elements_json", new JSONObject());
                    Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                    intent.putExtra("feature_details", featureDetails.toString());
                    startActivity(intent);
                    activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                } catch (Exception e) {
                }
            }
        });
        loadAccountConfig();
    }

    /**
     * The fragment is the Dialogs.DialogCallback, and onDeleteConfirmed is the confirm hook. The
     * dialog lives in the child fragment manager.
     */
    private void onDeleteAccountClick(View view) {
        Dialogs dialog = Dialogs.DialogManager.newInstance();
        dialog.showDialog(getChildFragmentManager(), Dialogs.class.getSimpleName());
    }

    /**
     * One AddressListFragment is reused. The isVisible check keeps a second tap from showing it
     * twice.
     */
    public void showAddressList() {
        if (addressFragment == null) {
            addressFragment = new AddressListFragment();
        }
        if (!addressFragment.isVisible()) {
            Bundle bundle = new Bundle();
            bundle.putString("source_screen", "user_profile_page_35");
            addressFragment.setArguments(bundle);
            addressFragment.showDialog(activity.getSupportFragmentManager(), addressFragment.getTag());
        }

    }

    private void trackScreenEvent(String source_screen, String click_name) {
        try {
            LinkedHashMap<String, Object> prop = new LinkedHashMap<>();
            prop.put(getString(R.string.tag_analytics_macro_source_screen), source_screen);
            baseUtility.trackEvent(click_name, prop);
        } catch (Exception e) {
            new ErrorReportTask(activity, e, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * The same event name and source are sent to both analytics calls, once as a Bundle and once
     * as a map.
     */
    private void trackAnalyticsEvent(String source, String eventName) {
        try {
            Bundle params = new Bundle();
            params.putString("source", source);
            baseUtility.logAnalyticsEvent(eventName, params);
            Map<String, Object> props = new HashMap<>();
            props.put("source", source);
            baseUtility.logAnalyticsEventProps(eventName, props);
        } catch (Exception e) {
            new ErrorReportTask(activity, e, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            AppLogger.log("ProPg-onActivityResult-requestCode-" + requestCode);
            switch (requestCode) {
                case 201:
                    if (data != null) {
                        // getIntExtra defaults to 0, so a result without the extra leaves the page
                        // untouched.
                        if (data.getIntExtra("login", 0) == 10) {
                            loginButton.setText(getString(R.string.logout));
                            deleteAccountButton.setEnabled(true);
                            renderIntegrations();
                            requestLoginStatus();
                        }
                        // After a login flagged with "phone_number", the edit-profile screen opens
                        // if ActionUtils reports the profile incomplete.
                        if (data.hasExtra("phone_number")) {
                            if (data.getBooleanExtra("phone_number", false)) {
                                try {
                                    if (!ActionUtils.INSTANCE.isProfileComplete(activity)) {
                                        JSONObject featureDetails = new JSONObject();
                                        featureDetails.put("feature_name", getString(R.string.edit_profile));
                                        featureDetails.put("container_id", "edit_profile_info");
                                        Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                                        intent.putExtra("feature_details", featureDetails.toString());
                                        startActivity(intent);
                                        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }

                    }
                    break;
                case 301:
                    renderIntegrations();
                    break;
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * The container is emptied first because this runs again after config load, login, customer
     * details and request 301. Without the removeAllViews call, rows would pile up.
     */
    public void renderIntegrations() {
        integrationsContainer.removeAllViews();
        try {
            // integrations stays null until the account config arrives. Before that, size()
            // throws, the catch swallows it, and the container is left empty.
            for (int i = 0; i < integrations.size(); i++) {
                final IntegrationsModel model = integrations.get(i);
                View v = null;
                // Only the "webview" type produces a view. Entries of any other type are skipped.
                switch (model.getType()) {
                    case "webview":
                        v = inflater.inflate(R.layout.webview_integrations, null);
                        final DotProgressBar mProgressBar = v.findViewById(R.id.webview_1_progressBar);
                        // The container padding is set once for each webview entry, not once per
                        // container.
                        integrationsContainer.setPadding(0, 20, 0, 0);
                        final WebView webview = v.findViewById(R.id.webview_1_webview);
                        webview.setWebViewClient(new WebViewClient());
                        webview.getSettings().setJavaScriptEnabled(true);
                        webview.addJavascriptInterface(new WebBridge(getContext()), "AndroidBridge");
                        if (Build.VERSION.SDK_INT >= 21) {
                            CookieManager.getInstance().setAcceptThirdPartyCookies(webview, true);
                        }
                        webview.getSettings().setDomStorageEnabled(true);

                        JSONObject data = new JSONObject();
                        JSONObject appData = appHelper.getAppData(activity, null);
                        appData.put("shop", AppConfig.clientBasicInfo.getMyshopify_domain());
                        appData.put("integration", model.getLabel());
                        appData.put("info", model.getId());
                        appData.put("get_customer_details", 1);
                        data.put("json_data", appData);

                        JSONObject customHeaders = new JSONObject();
                        try {
                            customHeaders.put("Version-No", String.valueOf(44L));
                        } catch (Exception e) {
                        }

                        // The request runs on the io scheduler. Its callbacks are delivered on the
                        // main thread, so they can touch the WebView and progress bar.
                        new JsonRequest(model.getValue(), data, customHeaders).getObservable()
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribeOn(Schedulers.io())
                                .subscribe(new DisposableObserver() {
                                    @Override
                                    public void onNext(Object data) {
                                        showHtml((String) data);
                                    }

                                    public void showHtml(
                                            final String data) {
                                        if (!TextUtils.isEmpty(data)) {
                                            mProgressBar.setVisibility(View.GONE);
                                            webview.setVisibility(View.VISIBLE);
                                            // The integration URL is used as the base, so relative
                                            // links and scripts in the returned HTML resolve
                                            // against it. An empty reply leaves the progress bar
                                            // showing.
                                            webview.loadDataWithBaseURL(model.getValue(), data, "text/html; charset=UTF-8", null, null);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        mProgressBar.setVisibility(View.GONE);
                                        webview.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onComplete() {
                                    }
                                });
                        break;
                }
                if (v != null) {
                    v.setTag(model);
                    // Only "below_profile" adds the view. Any other position is built and
                    // requested but never shown.
                    switch (model.getPosition()) {
                        case "below_profile":
                            integrationsContainer.addView(v);
                            break;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * logoutDialogShowing keeps the session-expired path from stacking a second dialog on top of
     * this one. It is reset only by OK while the fragment is added, or by Cancel.
     */
    private void showLogoutDialog(String message, boolean isCancelable) {
        logoutDialogShowing = true;
        AlertDialog.Builder logoutDialog = new AlertDialog.Builder(activity);
        logoutDialog.setMessage(message);
        // The dialog starts non-cancelable. It is made cancelable below only together with a
        // Cancel button, so the session-expired variant can only be left through OK.
        logoutDialog.setCancelable(false);
        logoutDialog.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (isAdded()) {
                    logoutDialogShowing = false;
                    AppLogger.log("ProPg-logout-setOnClickListener");
                    Bundle bundle = new Bundle();
                    bundle.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_analytics_value_my_profile));
                    dispatchRequest(RequestService.LOGOUT, bundle);
                    // The app restarts at the splash screen only when the first launch feature is
                    // "loginscreen" and this is not the preview app. Otherwise the user stays on
                    // this page.
                    if (AppConfig.launchFeatures.size() > 0) {
                        if (AppConfig.launchFeatures.get(0).getId().equals("loginscreen")) {
                            if (!AppConfig.clientBasicInfo.is_preview_app()) {
                                ProfileFragment.this.activity.finish();
                                Intent intent = new Intent(ProfileFragment.this.activity, SplashActivity.class);
                                startActivity(intent);
                            }
                        }
                    }
                    dialog.dismiss();
                }
            }
        });

        if (isCancelable) {
            logoutDialog.setCancelable(true);
            logoutDialog.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // close dialog
                    logoutDialogShowing = false;
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = logoutDialog.create();
        alertDialog.show();
    }

    /**
     * This handles the reply to RequestService.LOGOUT (see MessageHandler). A successful reply
     * always calls onUserLoggedOut first. The is_user_loged_in extra, which is false when absent,
     * then decides between the logged-out UI and just relabelling the button.
     */
    private void handleLoginStatus(Message msg) {

        try {
            loaderContainer.setVisibility(View.INVISIBLE);
            Bundle bundle = msg.getData();
            boolean requestStatus = bundle.getBoolean("REQUEST_STATUS");
            if (requestStatus) {
                containerCallback.onUserLoggedOut();
                boolean isLoggedIn = false;
                if (bundle.containsKey(getString(R.string.is_user_loged_in))) {
                    isLoggedIn = bundle.getBoolean(getString(R.string.is_user_loged_in));
                }
                if (!isLoggedIn) {
                    if (!AppConfig.clientBasicInfo.is_preview_app()) {
                        // Intercom switches to an anonymous user here, except in the preview app.
                        Intercom.client().logout();
                        Intercom.client().registerUnidentifiedUser();
                    }
                    loginButton.setVisibility(View.VISIBLE);
                    loginButton.setText(getString(R.string.title_login));
                    deleteAccountButton.setEnabled(false);
                    // Alpha, enabled and clickable are set together. Dimming alone would still let
                    // the row's click listener run.
                    orderLayout.setAlpha(0.3f);
                    orderLayout.setEnabled(false);
                    orderLayout.setClickable(false);
                    addressLayout.setAlpha(0.3f);
                    addressLayout.setEnabled(false);
                    addressLayout.setClickable(false);
                    userEmail.setVisibility(View.VISIBLE);
                    userEmail.setText(getString(R.string.myprofile_login));
                    userName.setVisibility(View.GONE);
                    editProfileLayout.setVisibility(View.GONE);
                    renderIntegrations();
                } else {
                    loginButton.setText(getString(R.string.logout));
                    deleteAccountButton.setEnabled(true);
                }
            }
        } catch (Exception ex) {
            if (isAdded()) {
                new ErrorReportTask(activity, ex, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * getString needs an attached fragment, hence the isAdded check. The reply arrives as
     * LOGIN_STATE.
     */
    public void requestLoginStatus() {
        try {
            if (isAdded()) {
                Bundle bundle = new Bundle();
                bundle.putString("TAG", getString(R.string.is_user_loged_in));
                dispatchRequest(RequestService.LOGIN_STATE, bundle);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        AppLogger.log("ProPg-onResume");
        // The login state is refreshed on every return to the page, so changes made on other
        // screens show up.
        requestLoginStatus();
        super.onResume();
    }

    /**
     * This handles the reply to RequestService.DELETE_ACCOUNT (see MessageHandler). On success it
     * dispatches cart and wishlist clears, then wipes the stored user data.
     */
    private void handleLogoutMessage(Message msg) {
        Bundle data = msg.getData();
        String message = data.getString("message");
        if (!data.getBoolean("REQUEST_STATUS")) {
            // the server kept the account, so the local data stay; the loader goes and the reason shows
            loaderContainer.setVisibility(View.INVISIBLE);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }
        // These requests are only dispatched here. Their replies come back through MessageHandler,
        // and the CART reply triggers cart_update_broadcast.
        requestClearCart();
        requestClearWishlist();
        AppDataHandler.getStorage(activity).clearUserData();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private void requestClearWishlist() {
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getString(R.string.clear_list));
        dispatchRequest(RequestService.WISH_LIST, bundle);
    }

    private void requestClearCart() {
        Bundle bundle = new Bundle();
        bundle.putString("TAG", getString(R.string.clear_list));
        bundle.putBoolean(getString(R.string.tag_is_from_buy_now), false);
        dispatchRequest(RequestService.CART, bundle);
    }

    /**
     * This handles the CUSTOMER reply. The isAdded check comes first because every branch calls
     * getString. The access-denied failure opens the non-cancelable session-expired dialog unless
     * one is already up.
     */
    private void handleCustomerDetails(Message msg) {
        Bundle data = msg.getData();
        boolean requestStatus = data.getBoolean("REQUEST_STATUS");
        if (isAdded()) {
            if (requestStatus) {
                if (data.containsKey("TAG")) {
                    Gson gson = new Gson();
                    String customerDetails = data.getString(getString(R.string.customer_details));
                    if (customerDetails != null) {
                        customer = gson.fromJson(customerDetails, Customer.class);
                        if (!TextUtils.isEmpty(customer.taxPrice)) {
                            userName.setText(customer.taxPrice);
                        }

                        if (!TextUtils.isEmpty(customer.email)) {
                            String email = customer.email;
                            if (!TextUtils.isEmpty(customer.taxPrice)) {
                                // With email non-empty and taxPrice "Ann", lastName "Lee", the
                                // result is "Ann Lee". With taxPrice empty, the email is shown
                                // instead. With email empty, taxPrice alone stays. With both
                                // empty, the text is left unchanged.
                                userName.setText(customer.taxPrice + " " + customer.lastName);
                            } else {
                                userName.setText(email);
                            }
                        }
                        if (!TextUtils.isEmpty(customer.name)) {
                            String userEmailText = customer.name;
                            if (userEmailText.contains(AppConfig.clientBasicInfo.getMyshopify_domain())) {
                                userEmailText = userEmailText.replace(AppConfig.clientBasicInfo.getMyshopify_domain(), "");
                                userEmailText = userEmailText.replace("@", "");
                            }
                            userEmail.setText(userEmailText);
                        } else {
                            userEmail.setVisibility(View.GONE);
                        }
                        renderIntegrations();
                    }
                }
            } else {
                String message = data.getString(getString(R.string.message));
                if (!TextUtils.isEmpty(message)) {
                    if (message.equalsIgnoreCase(getString(R.string.tag_access_denied))) {
                        if (!logoutDialogShowing) {
                            showLogoutDialog(getString(R.string.session_expire), false);
                        }
                    }
                }
            }
        }
    }

    /**
     * On failure with the access-denied message, this shows the session-expired dialog in the same
     * way as handleCustomerDetails.
     */
    private void handleOrderHistory(Message msg) {
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (isAdded()) {
                if (requestStatus) {
                    if (data.containsKey("TAG")) {
                        ArrayList orderList = (ArrayList) data.getSerializable(getResources().getString(R.string.order_history));
                    }
                } else {
                    String message = data.getString(getString(R.string.message));
                    if (!TextUtils.isEmpty(message)) {
                        if (message.equalsIgnoreCase(getString(R.string.tag_access_denied))) {
                            if (!logoutDialogShowing) {
                                showLogoutDialog(getString(R.string.session_expire), false);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            if (isAdded()) {
                new ErrorReportTask(getActivity(), ex, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
            }
        }
    }

    /**
     * Created in initViews on the main thread, so replies are handled there and may touch views.
     * The Messenger wrapping it goes out with every dispatchRequest, and msg.what is the request
     * type that was sent.
     */
    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case RequestService.ORDERS:
                    handleOrderHistory(msg);
                    break;

                case RequestService.CUSTOMER:
                    handleCustomerDetails(msg);
                    break;

                // LOGOUT replies go to handleLoginStatus, and DELETE_ACCOUNT replies go to
                // handleLogoutMessage.
                case RequestService.LOGOUT:
                    handleLoginStatus(msg);
                    break;

                case RequestService.CART:
                    // The cart-clear reply is forwarded as a local broadcast so that cart screens
                    // refresh.
                    Intent clearCart = new Intent("cart_update_broadcast");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(clearCart);
                    break;

                case RequestService.LOGIN_STATE:
                    handleLoginState(msg);
                    break;

                case RequestService.DELETE_ACCOUNT:
                    handleLogoutMessage(msg);
                    break;
            }

        }
    }

    /**
     * This handles the LOGIN_STATE reply and only acts when TAG equals is_user_loged_in. The
     * logged-out branch mirrors the one in handleLoginStatus.
     */
    private void handleLoginState(Message msg) {
        try {
            Bundle data = msg.getData();
            boolean requestStatus = data.getBoolean("REQUEST_STATUS");
            if (data.containsKey("TAG")) {
                if (data.getString("TAG").equalsIgnoreCase(getString(R.string.is_user_loged_in))) {
                    boolean isLoggedIn = data.getBoolean(getString(R.string.is_user_loged_in));
                    if (isLoggedIn) {
                        userName.setVisibility(View.VISIBLE);
                        editProfileLayout.setVisibility(View.VISIBLE);
                        orderLayout.setAlpha(1);
                        orderLayout.setEnabled(true);
                        orderLayout.setClickable(true);
                        addressLayout.setAlpha(1);
                        addressLayout.setEnabled(true);
                        addressLayout.setClickable(true);
                        loginButton.setText(getString(R.string.logout));
                        deleteAccountButton.setEnabled(true);

                        Utility utility = Utility.getInstance(getContext());
                        // This local prefs hides the fragment's prefs field, which is the one
                        // orderLayout's click handler reads.
                        SharedPreferences prefs = getActivity().getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE);
                        String newUserString = prefs.getString("CUSTOMERNEWOBJECT", "");
                        if (!TextUtils.isEmpty(newUserString)) {
                            Gson gson = new Gson();
                            // This local customer hides the field. The field is set only by
                            // handleCustomerDetails.
                            Customer customer = gson.fromJson(newUserString, Customer.class);
                            if (!TextUtils.isEmpty(customer.taxPrice)) {
                                userName.setText(customer.taxPrice);
                            }
                            if (!TextUtils.isEmpty(customer.email)) {
                                String email = customer.email;
                                if (!TextUtils.isEmpty(customer.taxPrice)) {
                                    userName.setText(customer.taxPrice + " " + customer.lastName);
                                } else {
                                    userName.setText(email);
                                }
                            }
                            if (!TextUtils.isEmpty(customer.name)) {
                                String userEmailText = customer.name;
                                if (userEmailText.contains(AppConfig.clientBasicInfo.getMyshopify_domain())) {
                                    userEmailText = userEmailText.replace(AppConfig.clientBasicInfo.getMyshopify_domain(), "");
                                    userEmailText = userEmailText.replace("@", "");
                                }
                                userEmail.setText(userEmailText);
                            } else {
                                userEmail.setVisibility(View.GONE);
                            }
                        }

                        // The cached customer shown above is replaced once the fresh CUSTOMER
                        // reply reaches handleCustomerDetails.
                        Bundle bundle = new Bundle();
                        bundle.putString("TAG", getString(R.string.customer_details));
                        dispatchRequest(RequestService.CUSTOMER, bundle);
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("TAG", getString(R.string.order_list));
                        dispatchRequest(RequestService.ORDERS, bundle2);

                    } else {
                        orderLayout.setAlpha(0.3f);
                        orderLayout.setEnabled(false);
                        orderLayout.setClickable(false);
                        addressLayout.setAlpha(0.3f);
                        addressLayout.setEnabled(false);
                        addressLayout.setClickable(false);
                        userEmail.setVisibility(View.VISIBLE);
                        userEmail.setText(getString(R.string.myprofile_login));
                        loginButton.setVisibility(View.VISIBLE);
                        userName.setVisibility(View.GONE);
                        editProfileLayout.setVisibility(View.GONE);
                        loginButton.setText(getString(R.string.title_login));
                        deleteAccountButton.setEnabled(false);
                    }

                }
            }
        } catch (Exception e) {
            new ErrorReportTask(activity, e, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
        }

    }


    /**
     * If the fragment is detached, the request is dropped without a reply, so its handler never
     * runs.
     */
    public void dispatchRequest(int requestType, Bundle bundle) {
        if (getActivity() != null) {
            ((BaseActivity) getActivity()).sendRequest(requestType, bundle, messenger);
        }
    }

    // Refreshes the notification badge counts of the feature rows
    private BroadcastReceiver pullNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppConfig.pullNotificationsEnabled) {
                try {
                    if (featuresContainer != null && featuresContainer.getChildCount() > 0) {
                        for (int i = 0; i < featuresContainer.getChildCount(); i++) {
                            View child = featuresContainer.getChildAt(i);

                            if (child.getTag() != null) {

                                // Tags are the strings set in renderFeatureItems. Rows built
                                // without feature JSON have no tag and are skipped.
                                JSONObject featureData = new JSONObject(child.getTag().toString());
                                String featureID = featureData.getString("feature_id");
                                String layoutID = featureData.getString("layout_id");

                                if (featureID.equals("31")) {

                                    TextView badgeCountTxtView = child.findViewById(R.id.profile_35_line_item_badge_count);

                                    // Both inbox layouts use the stored unread count. Every other
                                    // layout uses AppConfig.notificationCount.
                                    if (!TextUtils.isEmpty(layoutID) && (layoutID.equals(getString(R.string.layout_id_notification_app_inbox))
                                            || layoutID.equals(getString(R.string.layout_id_ct_notification_app_inbox)))) {
                                        int TOTAL_COUNT = AppDataHandler.getInstance(activity).getUnreadCount();
                                        // A count of 0 or less hides the badge instead of showing
                                        // "0".
                                        if (TOTAL_COUNT < 1) {
                                            badgeCountTxtView.setVisibility(View.GONE);
                                        } else {
                                            badgeCountTxtView.setText(String.valueOf(TOTAL_COUNT));
                                            badgeCountTxtView.setVisibility(View.VISIBLE);
                                            getResources().getDrawable(R.drawable.circle_background).setColorFilter(baseUtility.getBadgeColor(featureID), PorterDuff.Mode.SRC_ATOP);
                                            badgeCountTxtView.setTextColor(baseUtility.getBadgeTextColor(featureID));
                                            badgeCountTxtView.setBackground(badgeDrawable(featureID));
                                        }

                                    } else {
                                        if (AppConfig.notificationCount < 1) {
                                            badgeCountTxtView.setVisibility(View.GONE);
                                        } else {
                                            badgeCountTxtView.setText(String.valueOf(AppConfig.notificationCount));
                                            badgeCountTxtView.setVisibility(View.VISIBLE);
                                            getResources().getDrawable(R.drawable.circle_background).setColorFilter(baseUtility.getBadgeColor(featureID), PorterDuff.Mode.SRC_ATOP);
                                            badgeCountTxtView.setTextColor(baseUtility.getBadgeTextColor(featureID));
                                            badgeCountTxtView.setBackground(badgeDrawable(featureID));

                                        }
                                    }

                                }
                            }
                        }
                    }

                } catch (Exception ignored) {
                }
            }
        }
    };
    private BroadcastReceiver userUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requestLoginStatus();
        }

    };


    /**
     * This runs from initViews and from profileUpdateReceiver. The isAdded check in onConfigLoaded
     * covers replies that arrive after the fragment is detached. Errors leave the page as it was.
     */
    public void loadAccountConfig() {
        // the subscription page is kept in the preferences, where the product and cart queries read it
        new GetConfigHandler(activity.getApplicationContext(), "subscription", new JSONObject()).sendRequest()
                .subscribeOn(Schedulers.io()).subscribe(page -> {}, e -> {});
        new GetConfigHandler(activity.getApplicationContext(), "account", new JSONObject())
                .sendRequest()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new DisposableObserver() {
                    @Override
                    public void onNext(Object data) {
                        onConfigLoaded((ConfigModel) data);
                    }

                    public void onConfigLoaded(ConfigModel model) {
                        try {
                            if (isAdded()) {
                                // object1 carries the integrations list and object3 the feature
                                // settings array. Either can be absent without affecting the
                                // other.
                                if (model.object1 != null) {
                                    integrations = (ArrayList<IntegrationsModel>) model.object1;
                                    renderIntegrations();
                                }
                                if (model.object3 != null) {
                                    JSONArray settings = (JSONArray) model.object3;
                                    renderFeatureItems(settings);
                                }
                                // The login state is requested only after the rows exist, so its
                                // reply can dim and relabel the freshly drawn page.
                                requestLoginStatus();

                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    public void renderFeatureItems(JSONArray settings) {
        try {
            String title = "";
            featuresContainer.removeAllViews();
            // The container is only ever made visible here, never hidden again, so an empty
            // settings array leaves it in whatever state it had before.
            if (settings.length() > 0) {
                featuresContainer.setVisibility(View.VISIBLE);
            }
            // title is declared outside the loop. A shown row without "title" keeps an empty text
            // view but takes the previous row's title as featureTitle for events.
            for (int i = 0; i < settings.length(); i++) {
                final JSONObject fObj = settings.getJSONObject(i);
                View inflatedChildView = inflater.inflate(R.layout.user_profile35_line_item, null);
                TextView titleTextView = inflatedChildView.findViewById(R.id.profile_35_line_item_title_textview);
                if (fObj.has("show")) {
                    if (fObj.getBoolean("show")) {
                        if (fObj.has("title")) {
                            title = fObj.getString("title");
                            titleTextView.setText(fObj.getString("title"));
                        }
                        final String featureTitle = title;
                        String feature_data = baseUtility.getFeatureJson(fObj.getString("id"));
                        String imageURL = "";
                        final String layoutID, appFeatureID, featureID;
                        // Rows whose id has no feature JSON are still added, but they have no tag,
                        // image or click listener.
                        if (!TextUtils.isEmpty(feature_data)) {
                            JSONObject featureObj = null;
                            featureObj = new JSONObject(feature_data);
                            final JSONObject featureObject = featureObj;
                            imageURL = baseUtility.getFeatureImageUrl(featureObj);
                            appFeatureID = featureObj.getString("app_feature_id");
                            featureID = featureObj.getString("feature_id");
                            layoutID = featureObj.getString("layout_id");


                            if (featureID.equals("31")) {

                                TextView badgeCountTxtView = inflatedChildView.findViewById(R.id.profile_35_line_item_badge_count);

                                if (!TextUtils.isEmpty(layoutID) && layoutID.equals(getString(R.string.layout_id_ct_notification_app_inbox))) {
                                    int TOTAL_COUNT = AppDataHandler.getInstance(activity).getUnreadCount();
                                    if (TOTAL_COUNT < 1) {
                                        badgeCountTxtView.setVisibility(View.GONE);
                                    } else {
                                        badgeCountTxtView.setText(String.valueOf(TOTAL_COUNT));
                                        badgeCountTxtView.setVisibility(View.VISIBLE);
                                        badgeCountTxtView.setTextColor(baseUtility.getBadgeTextColor(featureID));
                                        badgeCountTxtView.setBackground(badgeDrawable(featureID));
                                    }

                                } else if (!TextUtils.isEmpty(layoutID) && layoutID.equals(getString(R.string.layout_id_notification_app_inbox))) {
                                    int TOTAL_COUNT = AppDataHandler.getInstance(activity).getUnreadCount();
                                    if (TOTAL_COUNT < 1) {
                                        badgeCountTxtView.setVisibility(View.GONE);
                                    } else {
                                        badgeCountTxtView.setText(String.valueOf(TOTAL_COUNT));
                                        badgeCountTxtView.setVisibility(View.VISIBLE);
                                        getResources().getDrawable(R.drawable.circle_background).setColorFilter(baseUtility.getBadgeColor(featureID), PorterDuff.Mode.SRC_ATOP);
                                        badgeCountTxtView.setTextColor(baseUtility.getBadgeTextColor(featureID));
                                        badgeCountTxtView.setBackground(badgeDrawable(featureID));
                                    }

                                } else {
                                    // the unread count from the back end; the receiver shows it on the badge
                                    new NotificationFetcher(activity, "").fetch("").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(page -> pullNotificationReceiver.onReceive(activity, null), e -> { });
                                    // The badge first shows the count held before the fetch. When
                                    // the fetch emits, the receiver call above redraws it. That
                                    // call passes a null intent, which pullNotificationReceiver
                                    // never reads, and it has an effect only while
                                    // AppConfig.pullNotificationsEnabled is set.
                                    if (AppConfig.notificationCount < 1) {
                                        badgeCountTxtView.setVisibility(View.GONE);
                                    } else {
                                        badgeCountTxtView.setText(String.valueOf(AppConfig.notificationCount));
                                        badgeCountTxtView.setVisibility(View.VISIBLE);
                                        getResources().getDrawable(R.drawable.circle_background).setColorFilter(baseUtility.getBadgeColor(featureID), PorterDuff.Mode.SRC_ATOP);
                                        badgeCountTxtView.setTextColor(baseUtility.getBadgeTextColor(featureID));
                                        badgeCountTxtView.setBackground(badgeDrawable(featureID));
                                    }
                                }

                            }
                            if (!TextUtils.isEmpty(imageURL)) {
                                final ImageView imageView = inflatedChildView.findViewById(R.id.profile_35_line_item_imageView);
                                Picasso.with(activity).load(imageURL)
                                        .fit()
                                        .centerInside()
                                        .into(imageView);
                            }

                            // The tag must stay a JSON string with "feature_id" and "layout_id".
                            // pullNotificationReceiver parses every tagged row with getString, and
                            // one row that fails to parse ends the whole badge refresh, because
                            // its catch sits outside the loop.
                            inflatedChildView.setTag(featureObj.toString());
                            inflatedChildView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (!TextUtils.isEmpty(layoutID)
                                                && layoutID.equals(getString(R.string.layout_id_ct_notification_app_inbox))) {
                                            featureObject.put("container_id", "0");

                                            Bundle bundle = new Bundle();
                                            bundle.putString("app_details", appHelper.getAppDetails(activity).toString());
                                            bundle.putString("feature_details", featureObject.toString());
                                            bundle.putString("app_feature_id", appFeatureID);

                                            Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                                            intent.putExtra("feature_details", featureObject.toString());
                                            activity.startActivity(intent);

                                        } else if (!TextUtils.isEmpty(layoutID)
                                                && layoutID.equals(getString(R.string.layout_id_notification_app_inbox))) {
                                            ActionUtils.INSTANCE.openNotificationInbox(activity, featureTitle);
                                        } else if (baseUtility.hasFeature(appFeatureID)) {
                                            if (!TextUtils.isEmpty(appFeatureID)) {
                                                if (getString(R.string.config_shop_more).equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "7");
                                                } else if (getString(R.string.config_shop_profile).equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "5");
                                                } else if (getString(R.string.config_shop_cart).equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "2");
                                                } else if (getString(R.string.config_shop_categories).equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "CONTAINER_CATEGORY");
                                                } else if (getString(R.string.config_shop_home).equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "8");
                                                } else if (getString(R.string.config_shop_image_gallery).equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "CONTAINER_IMAGES_GRID");
                                                } else if ("31".equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "31");
                                                } else if ("32".equalsIgnoreCase(featureID)) {
                                                    featureObject.put("container_id", "CONTAINER_SEARCH");
                                                }
                                                Bundle bundle = new Bundle();
                                                bundle.putString("app_details", appHelper.getAppDetails(activity).toString());
                                                bundle.putString("feature_details", featureObject.toString());
                                                bundle.putString("app_feature_id", appFeatureID);
                                                Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                                                intent.putExtra("feature_details", featureObject.toString());
                                                activity.startActivity(intent);

                                                eventLogger2.sendFeatureLinkedEvent(activity, appFeatureID, featureTitle, getString(R.string.source_screen_account));
                                            } else {
                                                openFeature(featureObject, featureID, appFeatureID);
                                                eventLogger2.sendFeatureLinkedEvent(activity, appFeatureID, featureTitle, getString(R.string.source_screen_account));
                                            }
                                        } else {
                                            openFeature(featureObject, featureID, appFeatureID);
                                            eventLogger2.sendFeatureLinkedEvent(activity, appFeatureID, featureTitle, getString(R.string.source_screen_account));
                                        }

                                        // The app feature id is logged as the source and the row
                                        // title as the event name.
                                        trackAnalyticsEvent(appFeatureID, featureTitle);

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        }

                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

                        int margin = (int) getResources().getDimension(R.dimen.top_margin_10);
                        lparams.topMargin = margin;
                        inflatedChildView.setLayoutParams(lparams);
                        featuresContainer.addView(inflatedChildView);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The container_id set here only matters inside the main container, where a new
     * MainMenuContainerActivity is started with it. Elsewhere, only appFeatureID reaches
     * containerCallback.
     */
    public void openFeature(JSONObject fObject, String id, String appFeatureID) {
        try {
            if (getString(R.string.config_shop_more).equalsIgnoreCase(id)) {
                fObject.put("container_id", "7");
            } else if (getString(R.string.config_shop_profile).equalsIgnoreCase(id)) {
                fObject.put("container_id", "5");
            } else if (getString(R.string.config_shop_cart).equalsIgnoreCase(id)) {
                fObject.put("container_id", "2");
            } else if (getString(R.string.config_shop_categories).equalsIgnoreCase(id)) {
                fObject.put("container_id", "CONTAINER_CATEGORY");
            } else if (getString(R.string.config_shop_home).equalsIgnoreCase(id)) {
                fObject.put("container_id", "8");
            } else if (getString(R.string.config_shop_image_gallery).equalsIgnoreCase(id)) {
                fObject.put("container_id", "CONTAINER_IMAGES_GRID");
            } else if ("31".equalsIgnoreCase(id)) {
                fObject.put("container_id", "31");
            }
            if (isInMainContainer) {
                Bundle bundle = new Bundle();
                bundle.putString("app_details", appHelper.getAppDetails(activity).toString());
                bundle.putString("feature_details", fObject.toString());
                bundle.putString("app_feature_id", appFeatureID);

                Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                intent.putExtra("feature_details", fObject.toString());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
            } else {
                ConfigModel model = new ConfigModel();
                // The host container is given a new, empty ConfigModel and the "more_page" source.
                containerCallback.openFeature(appFeatureID, "more_page", model);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unregisters the receivers registered in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(pullNotificationReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(profileUpdateReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(userUpdateReceiver);
    }

    private void trackPasswordEvent(String click_name, String message) {
        try {
            LinkedHashMap<String, Object> prop = new LinkedHashMap<>();
            prop.put(getString(R.string.tag_analytics_macro_source_screen), activity.getString(R.string.tag_source_screen_my_profile));
            prop.put(getString(R.string.reset_password), message);
            baseUtility.trackEvent(click_name, prop);
        } catch (Exception e) {
            new ErrorReportTask(activity, e, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, ProfileFragment.this.getClass().getSimpleName()).execute();
        }
    }

    /**
     * Change Password Dialog
     */
    public void showChangePasswordDialog() {
        // Each call builds a new sheet. The field keeps the latest one so that onTaskCompleted can
        // dismiss it.
        passwordDialog = new BottomSheetDialog(activity);
        passwordDialog.getWindow().setWindowAnimations(
                R.style.bottom_dialog_animation);
        View dialogContainer = getLayoutInflater().inflate(R.layout.item_change_password, null);
        final EditText newPasswordEditText = dialogContainer.findViewById(R.id.editText_password);
        final EditText confirmPasswordEditText = dialogContainer.findViewById(R.id.editText_confirm_password);
        final TextView updatePasswordButton = dialogContainer.findViewById(R.id.btnEdit_profile);
        TextView changePasswordHeader = dialogContainer.findViewById(R.id.title_textView);
        TextView newPasswordTitle = dialogContainer.findViewById(R.id.txt_password);
        TextView confirmTitle = dialogContainer.findViewById(R.id.confirm_password);
        final TextInputLayout confirm = dialogContainer.findViewById(R.id.confirm_password_TextInputLayout);
        final TextInputLayout passwordTextInput = dialogContainer.findViewById(R.id.password_TextInputLayout);
        final ImageView eye = dialogContainer.findViewById(R.id.password_imageView);
        // The eye toggle stays hidden until the first tap on Update makes it visible.
        eye.setVisibility(View.GONE);
        final DotProgressBar progressBar = dialogContainer.findViewById(R.id.btnEdit_profile_progressBar);
        eye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(newPasswordEditText.getText().toString().trim())) {
                    // A null transformation means the text is shown in plain form. Each switch
                    // puts the cursor back at the end.
                    if (newPasswordEditText.getTransformationMethod() == null) {
                        newPasswordEditText.setTransformationMethod(new PasswordTransformationMethod());
                        newPasswordEditText.setSelection(newPasswordEditText.getText().length());
                        eye.setImageDrawable(getResources().getDrawable(R.drawable.eye_invisiable));
                    } else {
                        newPasswordEditText.setTransformationMethod(null);
                        newPasswordEditText.setSelection(newPasswordEditText.getText().length());
                        eye.setImageDrawable(getResources().getDrawable(R.drawable.eye_visable));
                    }
                } else {
                    showToast(getString(R.string.please_enter_password));
                }

            }
        });
        // set dialog container
        passwordDialog.setContentView(dialogContainer);

        // expand the sheet once it is shown
        passwordDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                BottomSheetDialog dialog = (BottomSheetDialog) d;
                BottomSheetBehavior<?> bhv = BottomSheetBehavior.from(dialog
                        .findViewById(R.id.design_bottom_sheet));
                bhv.setState(BottomSheetBehavior.STATE_EXPANDED); // initial state
            }
        });

        updatePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Revealed here so that the toggle only appears once the user has tried to submit.
                eye.setVisibility(View.VISIBLE);

                boolean isChangePassword;
                String updatePassword = newPasswordEditText.getText().toString();
                String confirmPassword = confirmPasswordEditText.getText().toString();
                if (TextUtils.isEmpty(updatePassword)) {
                    isChangePassword = false;
                    passwordTextInput.setError("");
                    passwordTextInput.requestFocus();
                    String passwordError = getString(R.string.please_enter_password);
                    SpannableString ss1 = new SpannableString(passwordError);
                    // errorSpan applies the app font to the error text.
                    ss1.setSpan(errorSpan, 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    passwordTextInput.setError(ss1);
                    passwordTextInput.setErrorEnabled(true);

                } else {
                    // A password must be at least 6 characters. For example, "abcde" (5) is
                    // rejected with a toast and "abcdef" (6) passes. Length is counted before
                    // trimming.
                    if (updatePassword.length() <= 5) {
                        isChangePassword = false;
                        showToast(getString(R.string.short_password_msg));
                    } else {
                        isChangePassword = true;
                    }
                    passwordTextInput.setErrorEnabled(false);
                }
                // The confirm field is checked for emptiness only when the new password has passed
                // so far. Otherwise the else branch runs the length and match checks and clears
                // the confirm error.
                if (isChangePassword && TextUtils.isEmpty(confirmPassword)) {
                    isChangePassword = false;
                    confirm.setError("");
                    confirm.requestFocus();
                    String confirmPasswordError = getString(R.string.please_enter_confirm_password);
                    SpannableString ss2 = new SpannableString(confirmPasswordError);
                    ss2.setSpan(errorSpan, 0, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    confirm.setError(ss2);
                    confirm.setErrorEnabled(true);
                } else {
                    if (!TextUtils.isEmpty(updatePassword)) {
                        // The confirm field gets the same 6-character minimum. This check runs
                        // whenever the new password is non-empty, even if the new password already
                        // failed its own length check, so both toasts can show.
                        if (confirmPassword.length() <= 5) {
                            isChangePassword = false;
                            showToast(getString(R.string.short_password_msg));
                        } else {
                            // The two entries are compared after trimming, so texts that differ
                            // only in leading or trailing spaces count as a match.
                            if (!updatePassword.trim().equals(confirmPassword.trim())) {
                                isChangePassword = false;
                                showToast(getString(R.string.unmatch_password_msg));
                            }
                        }
                    }
                    confirm.setErrorEnabled(false);
                }
                if (isChangePassword) {
                    // passwordUpdating stays true from changePassword until either callback runs,
                    // so a second tap during the request sends nothing.
                    if (connectionHelper.isConnected() && !passwordUpdating) {
                        // The confirm field's untrimmed text is what gets sent as the new
                        // password.
                        changePassword(confirmPassword, progressBar, updatePasswordButton);
                    } else {
                        showToast(getString(R.string.internet_unavailble));
                    }
                }
            }
        });
        passwordDialog.show();

    }

    /**
     * The progress bar replaces the button until either callback puts the button back.
     */
    public void changePassword(String password, DotProgressBar progressBar, TextView updatePasswordButton) {
        progressBar.setVisibility(View.VISIBLE);
        updatePasswordButton.setVisibility(View.GONE);
        // This is set before the request starts, and both onTaskCompleted and onTaskFailed clear
        // it.
        passwordUpdating = true;

        // Every profile field except the password is passed empty here.
        new ProfileUpdateRequest(-1, null, activity, "",
                "", "",
                "", password, new TaskCallback() {
            @Override
            public void onTaskCompleted(Object message) {
                passwordUpdating = false;
                if (passwordDialog != null && passwordDialog.isShowing()) {
                    passwordDialog.dismiss();
                }
                showToast(getString(R.string.password_successfully_updated));
                progressBar.setVisibility(View.GONE);
                updatePasswordButton.setVisibility(View.VISIBLE);
                // This goes out as a system broadcast, unlike the LocalBroadcastManager broadcasts
                // used elsewhere on this page. Only receivers registered for it on a context will
                // see it.
                Intent intent = new Intent("logout_broadcast");
                activity.sendBroadcast(intent);
                // A successful password change is treated as an expired session. The
                // non-cancelable alert's logout sends LOGOUT and may restart at the splash screen,
                // as in showLogoutDialog.
                showAlertDialog(getString(R.string.session_expire), false, new LogoutCallback() {
                    @Override
                    public void onLogout() {
                        AppLogger.log("Base-logout-setOnClickListener");
                        Bundle bundle = new Bundle();
                        bundle.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_profile));
                        dispatchRequest(RequestService.LOGOUT, bundle);
                        if (AppConfig.launchFeatures.size() > 0) {
                            if (AppConfig.launchFeatures.get(0).getId().equals("loginscreen")) {
                                if (!AppConfig.clientBasicInfo.is_preview_app()) {
                                    ProfileFragment.this.activity.finish();
                                    Intent intent = new Intent(ProfileFragment.this.activity, SplashActivity.class);
                                    startActivity(intent);
                                }
                            }
                        }

                    }
                });
                // The same event name is sent for both outcomes. Only the message tells success
                // from failure.
                trackPasswordEvent("Password Updated", getString(R.string.password_successfully_updated));
            }

            @Override
            public void onTaskFailed(Object errorMessage) {
                passwordUpdating = false;
                progressBar.setVisibility(View.GONE);
                updatePasswordButton.setVisibility(View.VISIBLE);
                showToast(getString(R.string.password_updated_failed));
                trackPasswordEvent("Password Updated", getString(R.string.password_updated_failed));
            }
        }).start();
    }

    /**
     * This is required by CTInboxListener. Inbox events change nothing on this page.
     */
    @Override
    public void inboxDidInitialize() {

    }

    @Override
    public void inboxMessagesDidUpdate() {

    }

    /**
     * Offline, nothing is sent and only a toast shows. Online, the loader covers the page until
     * handleLogoutMessage gets the DELETE_ACCOUNT reply. The loader is hidden again only on
     * failure.
     */
    @Override
    public void onDeleteConfirmed() {
        if (!NetworkUtils.getInstance(activity).isConnected()) {
            String message = activity.getResources().getString(R.string.check_internet);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle data = new Bundle();
        data.putString(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_analytics_value_my_profile));
        View transparentView = loaderContainer.findViewById(R.id.product_details_transparent_view);
        // The overlay's background is made transparent, so the page stays visible under the loader
        // while it still covers the screen.
        transparentView.setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent));
        loaderContainer.setVisibility(View.VISIBLE);
        dispatchRequest(RequestService.DELETE_ACCOUNT, data);
    }

    /**
     * The page's script reaches these methods through the name "AndroidBridge". WebView calls them
     * on its own background thread, not the main thread. UI work here goes through a main-thread
     * observer or an activity start.
     */
    public class WebBridge extends BaseJsBridge {
        private Context context;

        public WebBridge(Context context) {
            super(context);
            this.context = context;
        }

        @JavascriptInterface
        public void openURLNew(String message)
                throws NoSuchFieldException, IllegalArgumentException,
                IllegalAccessException {
            JSONObject jsonObjectOfUrls;
            try {
                //Generating JSON Object
                jsonObjectOfUrls = new JSONObject(message);

                String type = "";
                if (jsonObjectOfUrls.has("type")) {
                    type = jsonObjectOfUrls.getString("type");
                }

                if (type.equals("in_app")) {
                    AppHelper helper = new AppHelper();
                    String title = "";
                    JSONObject featureDetails = new JSONObject();
                    // A message of type "in_app" must carry "title". Without it, getString throws
                    // and the outer catch returns without opening anything.
                    title = jsonObjectOfUrls.getString("title");
                    if (!TextUtils.isEmpty(title)) {
                        featureDetails.put("feature_name", title);
                    } else {
                        featureDetails.put("feature_name", "");
                    }
                    featureDetails.put("container_id", "4");
                    featureDetails.put("app_details", helper.getAppDetails(activity));
                    JSONObject app_data = helper.getAppData(activity, null);
                    // Keys from the app data overwrite keys of the same name in the page's message
                    // before it is forwarded.
                    Iterator<String> iter = app_data.keys();
                    while (iter.hasNext()) {
                        try {
                            String key = iter.next();
                            Object value = app_data.get(key);
                            try {
                                jsonObjectOfUrls.put(key, value);
                            } catch (Exception e) {
                            }
                        } catch (Exception e) {
                        }
                    }
                    // The merged message is what the container with id "4" receives as
                    // elements_json. Request code 301 makes onActivityResult redraw the
                    // integrations.
                    featureDetails.put("elements_json", jsonObjectOfUrls);
                    Intent intent = new Intent(activity, MainMenuContainerActivity.class);
                    intent.putExtra("feature_details", featureDetails.toString());
                    startActivityForResult(intent, 301);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                // A message without "url" throws here and nothing is sent.
                String url = jsonObjectOfUrls.getString("url");
                // the app's and the customer's data go only to the app's back end or the shop, whose reply the bridge may use
                if (!WebPageFragment.isOwnHost(Uri.parse(url).getHost())) {
                    return;
                }
                JSONObject app_data = AppHelper.getInstance().getAppData(activity, null);
                Iterator<String> iter = app_data.keys();
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        Object value = app_data.get(key);
                        try {
                            jsonObjectOfUrls.put(key, value);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }
                }
                JSONObject customHeaders = new JSONObject();
                try {
                    customHeaders.put("Version-No", String.valueOf(44L));
                } catch (Exception e) {
                }
                new JsonRequest(url, jsonObjectOfUrls, customHeaders).getObservable()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(new DisposableObserver() {
                            @Override
                            public void onNext(Object data) {
                                loadHtml((String) data);
                            }

                            public void loadHtml(String data) {
                                if (!TextUtils.isEmpty(data)) {
                                    showHtmlDialog(data);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed request hides the whole integrations container, not
                                // only the page that made the call.
                                integrationsContainer.setVisibility(View.GONE);
                            }

                            @Override
                            public void onComplete() {
                            }
                        });
            } catch (Exception e) {
            }
        }

        private void showHtmlDialog(String message) {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.webview_integrations);
            dialog.setCancelable(true);
            WebView webView = dialog.findViewById(R.id.webview_1_webview);
            DotProgressBar mProgressBar = dialog.findViewById(R.id.webview_1_progressBar);
            mProgressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.setWebViewClient(new WebViewClient());
            // The reply is loaded without a base URL. Each dialog gets its own bridge instance, so
            // the same methods are available to it.
            webView.loadData(message, "text/html; charset=UTF-8", null);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.addJavascriptInterface(new WebBridge(activity), "AndroidBridge");
            dialog.show();
        }

        @JavascriptInterface
        public void redirectTo(String message)
                throws NoSuchFieldException, IllegalArgumentException,
                IllegalAccessException {
            try {
                JSONObject jsonObjectOfPageIds = new JSONObject(message);
                String app_feature_id = "";
                if (jsonObjectOfPageIds.has("app_feature_id")) {
                    app_feature_id = jsonObjectOfPageIds.getString("app_feature_id");
                }
                // Only "loginscreen" and "registerscreen" are acted on. An absent or other
                // app_feature_id does nothing.
                switch (app_feature_id) {
                    case "loginscreen":
                        if (!MyApplication.getInstance().checkOtpLogin(requireActivity())) {
                            Intent intent = new Intent(activity, LoginActivity.class);
                            intent.putExtra("is_guest_login", false);
                            intent.putExtra("isFromPlaceOrder", true);
                            intent.putExtra(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_profile));
                            startActivityForResult(intent, 201);
                            activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        }
                        break;
                    case "registerscreen":
                        Intent intent = new Intent(activity, LoginRegisterActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 202);
                        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out);
                        break;

                }
            } catch (Exception e) {
            }
        }

        @Override
        @JavascriptInterface
        public void shareData(String data)
                throws NoSuchFieldException, IllegalArgumentException,
                IllegalAccessException {

            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, data);
                // The chooser title names the app and carries the page's text unchanged.
                startActivity(Intent.createChooser(intent, "Sharing via " + getString(R.string.app_name)));
            } catch (Exception err) {

            }

        }
    }

    /**
     * This returns the circle background tinted with the feature's badge colour. A configured
     * Color.WHITE is swapped for Color.BLACK, so a white badge still shows as a filled black
     * circle.
     */
    private Drawable badgeDrawable(String feature_id) {

        Drawable mDrawable = getResources().getDrawable(R.drawable.circle_background);
        int colorCode = baseUtility.getBadgeColor(feature_id);
        mDrawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                colorCode == Color.WHITE ? Color.BLACK : colorCode, BlendModeCompat.SRC_ATOP));

        return mDrawable;
    }
}
