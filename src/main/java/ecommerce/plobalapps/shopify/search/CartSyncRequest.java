/*
 * Posts a cart's JSON to a shop endpoint and decodes the answer's products array into ProductModel
 * objects with Gson. getProducts and request return the same deferred Observable, so the POST runs
 * only when it is subscribed, and again for each subscriber.
 */
package ecommerce.plobalapps.shopify.search;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import privaza.android.baselib.model.ProductModel;

/**
 * The shop's own cart-validation endpoint: POSTs JSON and reads back {"products": [...]}, each
 * product in the app's stored product form.
 */
public class CartSyncRequest {
    private final String url;
    private final JSONObject body;

    public CartSyncRequest(Context context, String url, JSONObject body) {
        this.url = url;
        this.body = body;
    }

    public Observable<ArrayList<ProductModel>> getProducts() {
        return request();
    }

    public Observable<ArrayList<ProductModel>> request() {
        return Observable.fromCallable(() -> {
            // Each call builds its own client, with two-minute connect, read and write timeouts.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(2, TimeUnit.MINUTES)
                    .readTimeout(2, TimeUnit.MINUTES).writeTimeout(2, TimeUnit.MINUTES).build();
            Request request = new Request.Builder().url(url)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8"))).build();
            try (Response response = client.newCall(request).execute()) {
                // A non-2xx answer becomes the stream's error, carrying only the status code.
                if (!response.isSuccessful()) throw new Exception("HTTP " + response.code());
                JSONObject answer = new JSONObject(response.body().string());
                // An answer without a "products" array throws JSONException; the TypeToken keeps
                // the element type, so Gson builds ProductModel objects rather than maps.
                return new Gson().fromJson(answer.getJSONArray("products").toString(),
                        new TypeToken<ArrayList<ProductModel>>() {}.getType());
            }
        });
    }
}
