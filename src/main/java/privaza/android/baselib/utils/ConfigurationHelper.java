/*
 * Keeps the locale held in AppLocale when the device configuration changes: it copies the new
 * configuration, sets that locale on the copy and pushes the copy into the context's resources.
 * With no chosen locale it leaves the device's configuration alone.
 */
package privaza.android.baselib.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/** Keeps the app's chosen locale when the device configuration changes. */
public class ConfigurationHelper {
    public static void applyConfiguration(Context context, Configuration newConfig) {
        if (AppLocale.locale == null) {
            return;
        }
        Resources resources = context.getResources();
        // The copy leaves the caller's newConfig unchanged.
        Configuration config = new Configuration(newConfig);
        config.setLocale(AppLocale.locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
