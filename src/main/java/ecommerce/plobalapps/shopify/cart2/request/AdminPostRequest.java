package ecommerce.plobalapps.shopify.cart2.request;

import android.content.Context;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.common.Utility;
import io.reactivex.Observable;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A POST of JSON to the shop's Admin REST API (HTTP Basic with the settings' app_api_key and
 * app_token). execute() emits the answer's body once, when the status is 2xx; anything else is an
 * error with the answer's text. The request runs on the subscribing thread.
 */
public class AdminPostRequest {
    private final Context context;
    private final String url;
    /**
     * The request itself never sends this value.
     */
    protected final String sourceScreen;
    private final JSONObject body;

    public AdminPostRequest(Context context, String url, String sourceScreen, JSONObject body) {
        this.context = context;
        this.url = url;
        this.sourceScreen = sourceScreen;
        this.body = body;
    }

    public Observable<String> execute() {
        // Each subscription sends another POST, so re-subscribing or retrying repeats a cancel or
        // refund.
        return Observable.fromCallable(() -> {
            Utility utility = Utility.getInstance(context);
            Request request = new Request.Builder().url(url)
                    .header("Authorization", Credentials.basic(utility.getApp_api_key(), utility.getApp_token()))
                    .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString())).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                // The body is read before the status is checked so that an error carries the
                // server's text. A null body counts as "".
                String text = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) throw new Exception(response.code() + " " + text);
                return text;
            }
        });
    }
}
