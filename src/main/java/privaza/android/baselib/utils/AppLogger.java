/*
 * Writes tagged messages to the Android log at info level through log and at debug level through
 * d; String.valueOf writes a null message as "null".
 */
package privaza.android.baselib.utils;

import android.util.Log;

/** The library's logger. */
public class AppLogger {
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
