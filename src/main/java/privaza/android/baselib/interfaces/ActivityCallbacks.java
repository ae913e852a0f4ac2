package privaza.android.baselib.interfaces;

/** What a feature host activity offers its screens. */
public interface ActivityCallbacks {
    /**
     * There are no defaults, so every host must implement both methods.
     */
    void onEmptyCallback();

    void setActionBarTitle(String title);
}
