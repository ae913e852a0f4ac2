package privaza.android.baselib.model;

import org.json.JSONObject;

/**
 * An integration the app uses: one of a config page (type "webview", label, id, value = the page
 * URL, position), or a service the library calls at its endpoint url.
 */
public class IntegrationsModel {
    private String id, type, label, value, position;
    public String url;

    /**
     * Leaves every field null. Only url can be set later.
     */
    public IntegrationsModel() {
    }

    /**
     * optString gives "" for a missing key, so these fields are never null here. url is not read
     * from the JSON.
     */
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
