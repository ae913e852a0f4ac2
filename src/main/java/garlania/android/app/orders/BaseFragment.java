package garlania.android.app.orders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ecommerce.plobalapps.shopify.common.PAEventLogger;

import privaza.android.baselib.callbacks.LogoutCallback;
import privaza.android.baselib.network.NetworkUtils;
import privaza.android.baselib.utils.AnalyticsTracker;

import garlania.android.app.R;

/**
 * Abstract Base class which contains common methods or variables that needs to be used in all the other fragment. For Eg: showing Toast messages and alert dialogs.
 *
 */
public abstract class BaseFragment extends androidx.fragment.app.Fragment {
    public FragmentActivity activity;
    /**
     * Page size used for paged requests; extendedPageLimit asks for one extra item, e.g. 11 when
     * the page is 10, so an 11th result shows that more pages exist.
     */
    protected final int pageLimit = 10;
    protected final int extendedPageLimit = pageLimit + 1;
    /**
     * This object has cached values of a fade animation it can be used across the app. Used to show fade animation on user interaction.
     */
    protected AlphaAnimation fadeAnimation;

    /**
     * Object of SharedPreferences which can be used to store and retrieve values from shared SharedPreferences.
     */
    protected SharedPreferences prefs;

    /**
     * This Object is used for storing values in shared SharedPreferences
     */
    protected SharedPreferences.Editor prefsEditor;

    protected AnalyticsTracker baseUtility;
    protected NetworkUtils connectionHelper;
    protected PAEventLogger eventLogger;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        activity = getActivity();
        // All helpers are built from the application context so they do not hold on to this
        // activity.
        eventLogger = PAEventLogger.getInstance(activity.getApplicationContext());
        fadeAnimation = new AlphaAnimation(1.0f, 0.5f);

        // initializing SharedPreferences
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        baseUtility = AnalyticsTracker.getInstance(activity.getApplicationContext());
        connectionHelper = NetworkUtils.getInstance(activity.getApplicationContext());
    }

    /**
     * Function for showing Toast message as an overlay on the activity.
     *
     * @param message text message to be shown over the toast.
     */
    protected void showToast(String message) {
        // A Toast built with new Toast has no view, so setView must run before show or nothing can
        // be displayed.
        Toast toast = new Toast(activity);

        // Set layout to toast
        View view = LayoutInflater.from(activity).inflate(R.layout.toast_layout, null);
        // Set message to textview
        TextView tv = view.findViewById(R.id.tvMessage);
        tv.setText(message);
        toast.setView(view);
        toast.show();
    }

    public void saveString(String key, String value) {
        // Empty or null keys are ignored silently, so nothing is written.
        if (TextUtils.isEmpty(key)) return;
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putString(key, value);
        prefs_edit.apply();
    }

    /**
     * Writes to a named preference file instead of the shared one; the key is not checked for
     * emptiness here.
     */
    public void saveStringInFile(String fileName, String key, String value) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs_edit = sharedPreferences.edit();
        prefs_edit.putString(key, value);
        prefs_edit.apply();
    }

    /**
     * Function for retrieving String values from Shared Preference.
     *
     * @param key           theKey for value to be fetched
     * @param default_value value returned when nothing is saved for the key
     * @return returns the String value saved in shared Preference for the given key if found, otherwise default_value. An empty key returns an empty String.
     */
    public String loadString(String key, String default_value) {
        // An empty key returns an empty string, not default_value, unlike loadBoolean which
        // returns the default.
        if (TextUtils.isEmpty(key)) return "";
        return prefs.getString(key, default_value);
    }

    public void saveBoolean(String key, boolean value) {
        if (TextUtils.isEmpty(key)) return;
        SharedPreferences.Editor prefs_edit = prefs.edit();
        prefs_edit.putBoolean(key, value);
        prefs_edit.apply();
    }

    public boolean loadBoolean(String key, boolean default_value) {
        // An empty key returns default_value without reading the preferences.
        if (TextUtils.isEmpty(key)) return default_value;
        return prefs.getBoolean(key, default_value);
    }

    /**
     * Function for showing the alert dialog.
     *
     * @param message    to be displayed over dialog.
     * @param showCancel whether to show or not the cancel button.
     * @param callback   which implements {@link LogoutCallback} interface for listening to result. It can be null if no call back is required.
     */
    protected void showAlertDialog(String message, boolean showCancel, final LogoutCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // The message is parsed as HTML, so markup in it is rendered and a plain string containing
        // angle brackets may be altered.
        builder.setMessage(Html.fromHtml(message));
        // Without a cancel button the dialog can only be closed with OK, so the callback's
        // onConfirm is the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(this.getString(R.string.Ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) callback.onConfirm();
                dialog.dismiss();
            }
        });
        if (showCancel) {
            // With a cancel button, back press and outside taps also close the dialog, and neither
            // one calls the callback.
            builder.setCancelable(true);
            builder.setNegativeButton(getResources().getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
