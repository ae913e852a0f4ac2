package garlania.android.app.common;

import privaza.android.baselib.model.ConfigModel;

/** Navigation a fragment asks of its host. */
public interface FragmentCommunication {
    /**
     * This form navigates by feature id and action; the other also carries source and config.
     */
    void navigate(String featureId, String action);

    void navigate(String appFeatureId, String source, ConfigModel model);
}
