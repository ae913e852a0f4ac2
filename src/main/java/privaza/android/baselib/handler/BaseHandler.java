package privaza.android.baselib.handler;

/** Base of the library's handlers that fetch shop data for a screen. */
public class BaseHandler {
}
