package privaza.android.baselib.listeners;

import android.os.Bundle;

import privaza.android.baselib.model.ConfigModel;

/** What a screen hears from the features and sheets it opens (card details, actions, config, session). */
public interface FeatureListener {
    /**
     * All five methods are abstract; a listener must implement each, even as an empty body.
     */
    void onFeatureData(String featureId, String message);

    void onActionResult(String id, Bundle bundle);

    void onConfigReceived(String appFeatureId, String message, ConfigModel configModel);

    void onSessionStart();

    void onSessionEnd();
}
