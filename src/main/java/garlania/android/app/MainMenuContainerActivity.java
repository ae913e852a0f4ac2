/*
 * Hosts a stack of feature fragments in R.id.main_frame_container, starting from the JSON feature
 * passed in the "feature_details" extra. openFeature turns a feature JSON into a fragment through
 * AppHelper (a gallery feature opens its first gallery entry instead) and showFeatureFragment
 * removes stacked fragments with the same feature_name, hides the current top, adds the new one
 * and pushes it. The static AppConfig.fragmentStack is pointed at this instance's featureStack in
 * onCreate and onResume, so pushes and pops act on whichever container is in front. onBackPressed
 * pops one fragment, or leaves the activity when fewer than two remain or a gallery feature is on
 * top. Failures are sent to ErrorReportTask rather than thrown.
 */
package garlania.android.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Stack;

import privaza.android.baselib.interfaces.ActivityCallbacks;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppLogger;
import privaza.android.baselib.utils.ErrorReportTask;

import garlania.android.app.activities.BaseActivity;
import garlania.android.app.common.FragmentCommunication;
import garlania.android.app.utils.AppHelper;
import garlania.android.app.utils.CheckoutCallback;

public class MainMenuContainerActivity extends BaseActivity implements ActivityCallbacks, CheckoutCallback,
        FragmentCommunication {
    protected FragmentManager fragmentManager;
    /**
     * errorTitle and errorMessage come from AppHelper and are passed to ErrorReportTask by
     * openFeature and onBackPressed; appFeatureId holds the app_feature_id of the feature last
     * opened or shown after a back step.
     */
    private String errorTitle = "", errorMessage ="", appFeatureId="";
    private AppHelper appHelper;
    /** This container's features; AppConfig.fragmentStack is the stack of the container in front. */
    private final Stack<Fragment> featureStack = new Stack<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before openFeature below, because showFeatureFragment pushes onto
        // AppConfig.fragmentStack.
        AppConfig.fragmentStack = featureStack;
        setContentView(R.layout.main_menu_container);
        initToolbar();

        toolbar.setNavigationIcon(R.drawable.navigation_back);
        // The toolbar arrow runs the same stack-aware back step as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        try {
            appHelper = AppHelper.getInstance();
            Intent intent = this.getIntent();
            errorTitle = appHelper.getErrorTitle();
            errorMessage = appHelper.getErrorMessage();
            if (intent != null) {
                // A missing extras bundle or a value that is not a JSON object throws into the
                // catch below, which also skips setupCommonViews.
                String feature = intent.getExtras().getString("feature_details");
                JSONObject json = new JSONObject(feature);
                openFeature(json);
            }

            setupCommonViews();
        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, this.getClass().getSimpleName()).execute();

        }
    }

    @Override
    public void onEmptyCallback() {

    }

    /** The container has no tabs: going to the home tab closes it, back to the screen below. */
    @Override
    public void changeTab(String featureId, String action) {
        if ("change_tab_to_home".equals(action)) {
            finish();
        }
    }

    @Override
    public void navigate(String featureId, String action) {
        changeTab(featureId, action);
    }

    /** The features shown here keep their own signed-in state; the container holds none. */
    @Override
    public void onUserLoggedOut() {
    }

    /** Opens the app feature with that app_feature_id on top of the current one. */
    @Override
    public void openFeature(String appFeatureId, String source, ConfigModel model) {
        try {
            // A null or empty feature string opens nothing; source and model play no part in the
            // result.
            String feature = analyticsTracker.getFeatureJson(appFeatureId);
            if (!TextUtils.isEmpty(feature)) {
                openFeature(new JSONObject(feature));
            }
        } catch (Exception e) {
            new ErrorReportTask(this, e, errorTitle, errorMessage, this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void navigate(String appFeatureId, String source, ConfigModel model) {
        openFeature(appFeatureId, source, model);
    }

    @Override
    public void updateTitle(String subTitle, String title) {
        // An empty title keeps the current action bar title.
        if (!TextUtils.isEmpty(title)) {
            setActionBarTitle(title);
        }
    }


    public void showFeatureFragment(Fragment fragment, JSONObject fDetails) {
        try {
            if (fragment != null) {

                // getString throws when feature_name is absent, so the catch reports it and
                // nothing is added or pushed.
                String feature_name = fDetails.getString("feature_name");


                analyticsTracker.setCurrentFeature(feature_name);

                // onBackPressed and the loop below parse feature_details back out of these
                // arguments, so each stacked fragment needs them.
                Bundle bundle = new Bundle();
                bundle.putString("app_details", appHelper.getAppDetails(this).toString());
                bundle.putString("feature_details", fDetails.toString());
                fragmentManager = getSupportFragmentManager();
                fragment.setArguments(bundle);

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // From the top down, so removing an entry moves none that is still to be checked.
                for (int i = AppConfig.fragmentStack.size() - 1; i >= 0; i--) {
                    JSONObject details = new JSONObject(AppConfig.fragmentStack.get(i).getArguments().getString("feature_details"));
                    // equalsIgnoreCase treats "Settings" and "settings" as one feature. Example:
                    // stack [Home, Settings, Orders] and Settings opened again gives [Home,
                    // Orders, Settings], with Orders hidden and the new Settings on top.
                    if (feature_name.equalsIgnoreCase(details.getString("feature_name"))) {
                        fragmentTransaction.remove(AppConfig.fragmentStack.get(i));
                        AppConfig.fragmentStack.remove(i);
                    }
                }
                if (AppConfig.fragmentStack.size() > 0) {
                    // pause and hide the fragment currently on top
                    AppConfig.fragmentStack.lastElement().onPause();
                    fragmentTransaction.hide(AppConfig.fragmentStack.lastElement());
                }
                // feature_name doubles as the fragment manager tag.
                fragmentTransaction.add(R.id.main_frame_container, fragment, feature_name);
                AppConfig.fragmentStack.push(fragment);
                // commit only schedules the transaction, while the stack has already changed, so
                // both are updated together each time.
                fragmentTransaction.commit();

                String title = fDetails.getString("feature_name");
                if (!TextUtils.isEmpty(title)) {
                    setActionBarTitle(title);
                } else {
                    setActionBarTitle(" ");
                }
            } else {
                AppLogger.log("MainActivity", "Error in creating fragment");
            }
        } catch (Exception e) {
            AppLogger.log("", e.getLocalizedMessage());
            new ErrorReportTask(this, e,
                    ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    public void openFeature(JSONObject fDetails) {
        try {
            // features opened by container_id alone (edit profile, settings, ...) have no ids
            String feature_id = fDetails.optString("feature_id");
            appFeatureId = fDetails.optString("app_feature_id");
            // Only the gallery branch reads communication_details_json, elements_json and
            // layout_id, and getJSONObject or getString throws into the catch when one is missing.
            if (feature_id.equals(getResources().getString(R.string.config_gallery))) {

                JSONObject communicationStrategies = fDetails.getJSONObject("communication_details_json");
                JSONObject elementsJson = fDetails.getJSONObject("elements_json");
                JSONArray array = elementsJson.getJSONArray("gallery");

                if (array.length() > 0) {
                    // only the first gallery entry is opened
                    for (int i = 0; i < 1; i++) {
                        JSONObject object = array.getJSONObject(i);

                        // The first gallery entry, an object inside fDetails, is filled with the
                        // parent's ids, layout_id, communication details and optional call_widget,
                        // and its "name" becomes feature_name, so it opens as a feature of its
                        // own.
                        object.put("feature_id", feature_id);

                        object.put("app_feature_id", appFeatureId);
                        object.put("layout_id", fDetails.getString("layout_id"));
                        object.put("communication_details_json", communicationStrategies);
                        if (elementsJson.has("call_widget")){
                            object.put("call_widget", elementsJson.getJSONObject("call_widget"));
                        }
                        object.put("feature_name", object.getString("name"));

                        Fragment fragment = appHelper.createFragment(this, object);
                        if (fragment != null) {
                            showFeatureFragment(fragment, object);
                        }
                    }
                }

            } else {
                // A null fragment from AppHelper opens nothing and leaves the stack unchanged.
                Fragment fragment = appHelper.createFragment(this, fDetails);
                if (fragment != null) {
                    showFeatureFragment(fragment, fDetails);
                }

            }


        } catch (Exception e) {
            new ErrorReportTask(this, e,
                    errorTitle, errorMessage, this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    public void onBackPressed() {
        // With zero or one fragment stacked, back leaves the activity rather than emptying the
        // container.
        if(AppConfig.fragmentStack.size()<2) {
            super.onBackPressed();
            return;
        }
        try{
            Bundle topArgs = AppConfig.fragmentStack
                    .get(AppConfig.fragmentStack.size() - 1).getArguments();
            JSONObject details =new JSONObject(topArgs.getString("feature_details"));
            String openedFeatureId =details.getString("feature_id");
            String gallery = getResources().getString(R.string.config_gallery);

            // A gallery feature on top closes the whole activity even when fragments lie below it.
            if (openedFeatureId.equals(gallery)){
                super.onBackPressed();
                return;
            }

            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            // onPause and onResume are called by hand around hide and show, matching the onPause
            // call in showFeatureFragment, since neither hide nor show changes a fragment's
            // lifecycle state.
            AppConfig.fragmentStack.lastElement().onPause();
            fragmentTransaction.remove(AppConfig.fragmentStack.pop());
            AppConfig.fragmentStack.lastElement().onResume();
            fragmentTransaction.show(AppConfig.fragmentStack.lastElement());
            fragmentTransaction.commit();

            Bundle shownArgs = AppConfig.fragmentStack.get(AppConfig.fragmentStack.size() - 1).getArguments();
           JSONObject shownDetails = new JSONObject(shownArgs.getString("feature_details"));
            String fName = shownDetails.getString("feature_name");

            // getString throws when the shown feature lacks app_feature_id; the transaction is
            // already committed, so only the title update is skipped.
            appFeatureId = shownDetails.getString("app_feature_id");
            setActionBarTitle(fName);

        } catch (Exception e) {

            new ErrorReportTask(this, e,
                    errorTitle, errorMessage, this.getClass().getSimpleName()).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another MainMenuContainerActivity, such as the one MyApplication starts for OTP login,
        // replaces AppConfig.fragmentStack in its onCreate, so this container takes it back on
        // return.
        AppConfig.fragmentStack = featureStack;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The stack is cleared here so it does not outlive this activity.
        featureStack.clear();
    }
}
