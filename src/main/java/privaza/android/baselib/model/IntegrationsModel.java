package privaza.android.baselib.model;

/** A third-party integration the app uses, by the endpoint it calls. */
public class IntegrationsModel {
    public String url;
}
