/*
 * Fetches one page of a product's reviews from the back end's review service and turns the answer
 * into a DataPassingModel. The request is a GET to the base URL plus "reviews", with product_id,
 * type, page and limit as query parameters and the app id in the App-Id header. It runs
 * synchronously inside a cold Observable, so the subscriber's scheduler decides which thread it
 * uses. Every subscription sends the request again, and a failed status or a malformed answer ends
 * as an error emission.
 */
package ecommerce.plobalapps.shopify.tasks.reviews;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

import java.util.ArrayList;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import privaza.android.baselib.model.integrations.DataPassingModel;
import privaza.android.baselib.model.integrations.ReviewlistModel;
import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.AppConfig;

/**
 * One page of a product's reviews from the app back end's review service (type names the review
 * provider): the reviews, their count and rounded average, the page to ask for next and whether
 * this page was past the last review.
 */
public class ReviewListTask {
    /**
     * Set once by the constructor, so one task always asks for the same page; the next page needs
     * a new task.
     */
    private final String productId, type;
    private final int page, limit;
    private final Context context;

    public ReviewListTask(String productId, int page, int limit, Context context, String type) {
        this.productId = productId;
        this.page = page;
        this.limit = limit;
        this.context = context;
        this.type = type;
    }

    public Observable<Object> getObservable() {
        // fromCallable defers the call until subscription, and execute() blocks, so subscribers
        // must not subscribe on the main thread.
        return Observable.fromCallable(() -> {
            // "reviews" is appended as is, so the base URL needs its trailing slash for the path
            // to end in /reviews; HttpUrl.get throws on a URL it cannot parse.
            HttpUrl url = HttpUrl.get(AnalyticsTracker.getInstance(context).getBaseUrl(context) + "reviews").newBuilder()
                    .addQueryParameter("product_id", productId).addQueryParameter("type", type)
                    .addQueryParameter("page", String.valueOf(page)).addQueryParameter("limit", String.valueOf(limit)).build();
            Request request = new Request.Builder().url(url).header("App-Id", AppConfig.clientBasicInfo.getApp_id()).build();
            // try-with-resources closes the response and its body on every path, including the
            // throws below.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) throw new Exception("HTTP " + response.code() + " from " + url);
                // A missing key or a wrong type in the answer makes the JSONObject getters throw,
                // which fails the whole page.
                JSONObject answer = new JSONObject(response.body().string());
                DataPassingModel model = new DataPassingModel();
                model.setTotalreview(answer.getInt("total_reviews"));
                // getInt keeps the number's int value, so a fractional score such as 4.6 is stored
                // as 4.
                model.setAvgreview(answer.getInt("average_score"));
                model.setPagebumber(answer.getInt("next_page"));
                model.setIs_end(answer.getBoolean("is_end"));
                // The anonymous TypeToken keeps the element type that erasure would drop, so Gson
                // builds ReviewlistModel items; an empty array gives an empty list.
                model.setReviewlistModels(new Gson().fromJson(answer.getJSONArray("reviews").toString(),
                        new TypeToken<ArrayList<ReviewlistModel>>() {}.getType()));
                return model;
            }
        });
    }
}
