package privaza.android.baselib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short messages to the user, and the values kept in a preferences file. */
public class AlertHelper {
    private static AlertHelper instance;

    public static synchronized AlertHelper getInstance() {
        if (instance == null) {
            instance = new AlertHelper();
        }
        return instance;
    }

    public void putString(Context context, String prefsName, String key, String value) {
        // apply() updates memory at once and writes to disk in the background. A read right after
        // sees the value, but a process killed first may lose it.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public String getString(Context context, String prefsName, String key, String defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public boolean getBoolean(Context context, String prefsName, String key, boolean defaultValue) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /** Shows the message from any thread; prefsName and title are not shown in a toast. */
    public void showMessage(Context context, String prefsName, String message, String title) {
        // Application context, so the posted toast keeps no activity alive.
        final Context app = context.getApplicationContext();
        // Toasts must be shown on the main thread. Posting to its looper lets any thread call
        // this.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }
}
