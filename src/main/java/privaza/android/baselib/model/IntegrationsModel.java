package privaza.android.baselib.model;

import org.json.JSONObject;

/** An integration of a config page: its type ("webview"), label, id, value (the page URL) and position. */
public class IntegrationsModel {
    private final String id, type, label, value, position;

    public IntegrationsModel(JSONObject json) {
        id = json.optString("id");
        type = json.optString("type");
        label = json.optString("label");
        value = json.optString("value");
        position = json.optString("position");
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getPosition() {
        return position;
    }
}
