package privaza.android.baselib.network;

import android.content.Context;

/** Network state of the device. */
public class NetworkUtils {
    private static NetworkUtils instance;
    private final Context context;

    private NetworkUtils(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }
}
