package garlania.android.app.utils;

import privaza.android.baselib.model.ConfigModel;

/** What a screen that hosts features offers the fragments in it. */
public interface CheckoutCallback {
    /**
     * Hosts must implement the four abstract methods; the two defaults do nothing.
     */
    void changeTab(String featureId, String action);

    void onUserLoggedOut();

    void openFeature(String appFeatureId, String source, ConfigModel model);

    void updateTitle(String subTitle, String title);

    /** A sheet picked something for the host (an address, a shipping rate). */
    default void onSelectionChanged(String type, Object data) {
    }

    /** Hides the host's busy indicator. */
    default void hideLoading() {
    }
}
