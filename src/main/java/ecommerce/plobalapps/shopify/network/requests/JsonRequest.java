/*
 * Built from a URL, a body and a headers object, getObservable delays the POST until something
 * subscribes, runs it on the subscribing thread and emits the response text.
 */
package ecommerce.plobalapps.shopify.network.requests;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** POSTs a JSON body with the given headers and emits the answer's text; a non-2xx answer is an error. */
public class JsonRequest {
    private final String url;
    private final JSONObject body, headers;

    public JsonRequest(String url, JSONObject body, JSONObject headers) {
        this.url = url;
        this.body = body;
        this.headers = headers;
    }

    public Observable<Object> getObservable() {
        // fromCallable runs the blocking call once per subscriber, so each subscription sends its
        // own request; network calls on Android's main thread throw NetworkOnMainThreadException.
        return Observable.fromCallable(() -> {
            Request.Builder request = new Request.Builder().url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")));
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // header() replaces any earlier value with the same name, so each key of the
                // headers object sends one value.
                request.header(key, headers.getString(key));
            }
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES).build();
            // try-with-resources closes the response and frees its connection, even when the
            // status check throws.
            try (Response response = client.newCall(request.build()).execute()) {
                if (!response.isSuccessful()) throw new Exception("HTTP " + response.code() + " from " + url);
                return response.body().string();
            }
        });
    }
}
