/*
 * Takes the "referrer" extra from an incoming broadcast, prefixes it with the deep_link_host
 * resource and a slash, and stores the result in the package-named SharedPreferences under the
 * deeplink_referrer_url key. A missing extra or a null intent stores nothing.
 */
package garlania.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import privaza.android.baselib.utils.AppLogger;

public class ReferrerListener extends BroadcastReceiver {

    private SharedPreferences preferences;

    @Override
    public void onReceive(Context context, Intent intent) {
        preferences= context.getSharedPreferences(context.getPackageName(), 0);

        if (intent != null) {
            String rawReferrerString = intent.getStringExtra("referrer");
            if (rawReferrerString != null) {
                AppLogger.log("Deeplinking", "Received the following intent " + rawReferrerString);
                String lref = context.getString(R.string.deep_link_host) + "/" +rawReferrerString;
                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(context.getString(R.string.deeplink_referrer_url), lref);
                // commit writes synchronously, so the value is saved before onReceive returns.
                edit.commit();
                AppLogger.log("Deeplinking", "deeplink_referrer_url stored in shared pref " + lref);
            } else {
                AppLogger.log("Deeplinking", "rawReferrerString == null ");
            }

        }
    }
}
