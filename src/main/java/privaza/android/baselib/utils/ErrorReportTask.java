package privaza.android.baselib.utils;

import android.content.Context;
import android.util.Log;

/**
 * Reports a caught error with the screen it came from and the report keys, to the log under
 * the tag "ErrorReport".
 */
public class ErrorReportTask {
    private final Throwable error;
    private final String key, token, source;

    public ErrorReportTask(Context context, Throwable error, String key, String token, String source) {
        this.error = error;
        this.key = key;
        this.token = token;
        this.source = source;
    }

    public void execute() {
        // A null or empty token is left out: "Home [k] e" rather than "Home [k:t] e". Passing
        // error as the last argument also logs its stack trace.
        Log.e("ErrorReport", source + " [" + key + (token == null || token.isEmpty() ? "" : ":" + token) + "] "
                + error, error);
    }
}
