package privaza.android.baselib.model;

import org.json.JSONObject;

/** The app's identity and shop, from the app settings. */
public class ClientBasicInfo {
    private final JSONObject json;

    public ClientBasicInfo(JSONObject json) {
        this.json = json;
    }

    public String getApp_id() {
        return json.optString("app_id");
    }

    public JSONObject toJson() {
        return json;
    }
}
