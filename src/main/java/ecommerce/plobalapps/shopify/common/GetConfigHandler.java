package ecommerce.plobalapps.shopify.common;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.cart2.requests.JsonPostRequest;
import io.reactivex.Observable;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.IntegrationsModel;
import privaza.android.baselib.utils.AnalyticsTracker;

/**
 * A page's configuration from the app's back end (POST &lt;base url&gt;config/&lt;page&gt; with the
 * params). "account": object1 the integrations (ArrayList of IntegrationsModel), object3 the rows
 * (JSONArray of {id, title, show}). "my_orders": object2 the page ({reorder, fulfillment_actions}),
 * object4 the order buttons (JSONArray of {label, link_type, ...}). "checkout_summary_page": object1
 * whether gift cards, object2 whether coupons are offered (Boolean; null when the page says nothing). An answer with error 1 is an error.
 * Each page's data is kept in the preferences under "config_" + page (the "subscription" page,
 * {"show": bool}, switches the Storefront queries to selling plans).
 */
public class GetConfigHandler {
    private final Context context;
    private final String page;
    private final JSONObject params;

    public GetConfigHandler(Context context, String page, JSONObject params) {
        this.context = context;
        this.page = page;
        this.params = params;
    }

    public Observable<ConfigModel> sendRequest() {
        String url = AnalyticsTracker.getInstance(context).getBaseUrl(context) + "config/" + page;
        // Version-No is always "1" here.
        return new JsonPostRequest(context, url, params, "1").execute().map(answer -> {
            // optInt gives 0 when error is absent, so only an explicit 1 fails.
            if (answer.optInt("error") == 1) throw new Exception(answer.optString("message"));
            // A missing data object fails before anything is stored.
            JSONObject data = answer.getJSONObject("data");
            // Every page's data is stored, including pages not parsed below. apply() writes in the
            // background, and each fetch replaces the previous value.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                    .putString(context.getString(R2.Keys.preferenceKeyPrefix) + page, data.toString()).apply();
            ConfigModel model = new ConfigModel();
            if (page.equals("account")) {
                ArrayList<IntegrationsModel> integrations = new ArrayList<>();
                JSONArray list = data.optJSONArray("integrations");
                for (int i = 0; list != null && i < list.length(); i++) {
                    integrations.add(new IntegrationsModel(list.getJSONObject(i)));
                }
                model.object1 = integrations;
                model.object3 = data.optJSONArray("settings");
            } else if (page.equals("checkout_summary_page")) {
                // Each flag is a Boolean, or null when the page omits it. A value that is not a
                // boolean fails the request.
                model.object1 = data.has("gift_card_enabled") ? data.getBoolean("gift_card_enabled") : null;
                model.object2 = data.has("coupon_enabled") ? data.getBoolean("coupon_enabled") : null;
            } else if (page.equals("my_orders")) {
                model.object2 = data;
                model.object4 = data.optJSONArray("order_buttons");
            }
            return model;
        });
    }
}
