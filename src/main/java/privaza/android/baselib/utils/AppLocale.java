package privaza.android.baselib.utils;

import java.util.Locale;

/** The language the user chose in the app; null keeps the device's. */
public class AppLocale {
    /**
     * ConfigurationHelper reads this on every configuration change; while it is null, the
     * configuration is left as it is.
     */
    public static Locale locale;
}
