/*
 * Runs once at start-up: parses the bundled settings JSON, fills the static AppConfig and ApiKeys
 * fields that later screens read, and stores each feature's layout id in the app's private
 * preferences. It then builds the launch feature list and hands the first one's details to
 * MainMenuContainerActivity. Any exception in the block goes to ErrorReportTask instead of
 * crashing, and the activity finishes either way.
 */
package garlania.android.app.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import garlania.android.app.MainMenuContainerActivity;
import garlania.android.app.R;
import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.model.LaunchFeature;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.ErrorReportTask;

/**
 * The start: reads the app settings (res/raw/app_settings.json: app details, the app's features,
 * the launch features by app_feature_id) into AppConfig and opens the first launch feature in the
 * feature container.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getResources().openRawResource(R.raw.app_settings)) {
            // The \\A delimiter makes the whole stream one token, so next() returns the full file;
            // an empty file throws and lands in the catch.
            JSONObject settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            JSONObject appDetails = settings.getJSONObject("app_details");
            AppConfig.clientBasicInfo = new ClientBasicInfo(appDetails);
            // The error-report keys are set as soon as app_details is read, so a failure later in
            // this block is reported with them.
            ApiKeys.ERROR_REPORT_KEY = appDetails.getString("app_id");
            ApiKeys.ERROR_REPORT_TOKEN = appDetails.getString("app_key");
            ApiKeys.app_id = appDetails.getString("app_id");
            ApiKeys.api_key = appDetails.getString("app_key");
            AppConfig.appFeatures = settings.getJSONArray("features");
            // each feature's layout, by app_feature_id (the account page opens my_orders by it)
            SharedPreferences.Editor layouts = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
            for (int i = 0; i < AppConfig.appFeatures.length(); i++) {
                JSONObject feature = AppConfig.appFeatures.getJSONObject(i);
                // The key is the app_feature_id with layout_id appended, e.g. id 12 gives
                // 12layout_id; a feature without layout_id stores 0.
                layouts.putString(feature.getString("app_feature_id") + "layout_id", feature.optString("layout_id", "0"));
                // optString gives an empty string for a missing feature_id, which just fails the
                // match; the flag is only ever set to true here.
                if ("31".equals(feature.optString("feature_id"))) AppConfig.pullNotificationsEnabled = true; // the inbox: its badge is kept
            }
            layouts.apply();
            JSONArray features = settings.getJSONArray("launch_features");
            List<LaunchFeature> launchFeatures = new ArrayList<>();
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                // The details come from AnalyticsTracker by app_feature_id and must parse as a
                // JSON object, or the loop stops and the catch reports it.
                String details = AnalyticsTracker.getInstance(this).getFeatureJson(feature.getString("app_feature_id"));
                launchFeatures.add(new LaunchFeature(feature.getString("id"), new JSONObject(details)));
            }
            AppConfig.launchFeatures = launchFeatures;

            Intent intent = new Intent(this, MainMenuContainerActivity.class);
            // An empty launch_features array makes get(0) throw, so nothing opens and the error is
            // reported.
            intent.putExtra("feature_details", launchFeatures.get(0).getFeatureDetails().toString());
            startActivity(intent);
        } catch (Exception e) {
            new ErrorReportTask(this, e, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN,
                    getClass().getSimpleName()).execute();
        }
        // Reached after success and failure alike.
        finish();
    }
}
