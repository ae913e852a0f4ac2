package privaza.android.baselib.model;

import org.json.JSONObject;

/** The app's identity and shop, from the app settings. */
public class AppDetails {
    private final JSONObject json;

    public AppDetails(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }
}
