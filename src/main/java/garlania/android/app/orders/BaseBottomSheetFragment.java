package garlania.android.app.orders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import privaza.android.baselib.network.NetworkUtils;
import privaza.android.baselib.utils.AnalyticsTracker;

/**
 * Abstract Base class which contains common methods or variables that needs to be used in all the other fragment.
 *
 */
public abstract class BaseBottomSheetFragment extends BottomSheetDialogFragment {
    public FragmentActivity activity;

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

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // getActivity is expected to be non-null here; every later line in this method
        // dereferences activity.
        activity = getActivity();

        // Fades from full opacity to half; no duration is set here, so whoever starts it decides
        // how long it runs.
        fadeAnimation = new AlphaAnimation(1.0f, 0.5f);

        // initializing SharedPreferences
        prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        baseUtility = AnalyticsTracker.getInstance(activity.getApplicationContext());
        connectionHelper = NetworkUtils.getInstance(activity.getApplicationContext());
    }

    protected void showToast(String message) {
        // Uses the standard toast layout, unlike BaseFragment which inflates its own view.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
