package privaza.android.baselib.model;

import org.json.JSONObject;

/** A feature the app opens at start, with the details its screen reads. */
public class LaunchFeature {
    private final String id;
    private final JSONObject featureDetails;

    /**
     * Keeps featureDetails itself, so every holder of the object sees the same edits.
     */
    public LaunchFeature(String id, JSONObject featureDetails) {
        this.id = id;
        this.featureDetails = featureDetails;
    }

    public String getId() {
        return id;
    }

    public JSONObject getFeatureDetails() {
        return featureDetails;
    }
}
