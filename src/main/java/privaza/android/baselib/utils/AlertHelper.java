package privaza.android.baselib.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Short messages to the user. */
public class AlertHelper {
    private static AlertHelper instance;

    public static synchronized AlertHelper getInstance() {
        if (instance == null) {
            instance = new AlertHelper();
        }
        return instance;
    }

    /** Shows the message from any thread; prefsName and title are not shown in a toast. */
    public void showMessage(Context context, String prefsName, String message, String title) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(app, message, Toast.LENGTH_SHORT).show());
    }
}
