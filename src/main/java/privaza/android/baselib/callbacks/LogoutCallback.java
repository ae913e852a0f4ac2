package privaza.android.baselib.callbacks;

/** Answer of a confirm dialog whose OK logs the user out. */
public interface LogoutCallback {
    void onLogout();

    /**
     * OK ends in onLogout unless an implementer overrides onConfirm.
     */
    default void onConfirm() {
        onLogout();
    }
}
