package privaza.android.baselib.utils;

/**
 * Keys the error reports are sent with (set at start from the app settings), and the OTP-login
 * request flag.
 */
public class ApiKeys {
    /**
     * Empty until set at start; a plain static, so it is lost whenever the process restarts.
     */
    public static String ERROR_REPORT_KEY = "";
    public static String ERROR_REPORT_TOKEN = "";
    /**
     * Starts false on every process start, like the keys above.
     */
    public static boolean otpLoginRequested = false;
    /** The app's credentials at the app back end (headers api-key and app-id), set at start. */
    public static String api_key = "", app_id = "";
}
