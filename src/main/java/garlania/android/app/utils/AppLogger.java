/*
 * Writes debug lines to Logcat under the tag "Garlania".
 */
package garlania.android.app.utils;

import android.util.Log;

/** The app's logger. */
public class AppLogger {
    public static void log(String message) {
        // String.valueOf logs a null message as "null".
        Log.d("Garlania", String.valueOf(message));
    }
}
