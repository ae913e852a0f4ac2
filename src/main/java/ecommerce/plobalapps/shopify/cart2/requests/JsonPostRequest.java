package ecommerce.plobalapps.shopify.cart2.requests;

import android.content.Context;

import org.json.JSONObject;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import privaza.android.baselib.utils.AppConfig;

/**
 * POSTs a JSON body to the app's back end with the app's credentials (App-Id, Api-Key) and the
 * caller's Version-No, and emits the JSON answer; the answer's own error/status fields tell success,
 * so an answer with an HTTP error status is still emitted when it is JSON.
 */
public class JsonPostRequest {
    private final String url, versionCode;
    private final JSONObject body;

    /**
     * The context is not kept; only the url, body and version are.
     */
    public JsonPostRequest(Context context, String url, JSONObject body, String versionCode) {
        this.url = url;
        this.body = body;
        this.versionCode = versionCode;
    }

    public Observable<JSONObject> execute() {
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder().url(url)
                    .header("App-Id", AppConfig.clientBasicInfo.getApp_id())
                    .header("Api-Key", AppConfig.clientBasicInfo.getApp_key())
                    .header("Version-No", versionCode)
                    .header("Platform", "ANDROID")
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
            // A new client is built per call, with 60-second connect and read timeouts.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS).build();
            // The status is never checked. Any JSON answer is emitted, even with a 4xx or 5xx
            // status.
            try (Response response = client.newCall(request).execute()) {
                String text = response.body().string();
                try {
                    return new JSONObject(text);
                } catch (Exception notJson) {
                    // A non-JSON answer fails with the status and url. Its text is dropped.
                    throw new Exception("HTTP " + response.code() + " from " + url);
                }
            }
        });
    }
}
