/*
 * Process-wide singleton that reports whether the device has a connected active network, asking
 * ConnectivityManager on every call.
 */
package privaza.android.baselib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Network state of the device. */
public class NetworkUtils {
    private static NetworkUtils instance;
    private final Context context;

    private NetworkUtils(Context context) {
        // Keeps the application context, so the long-lived instance holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two first calls cannot create two instances; later calls ignore their
     * context.
     */
    public static synchronized NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils(context);
        }
        return instance;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as not connected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
