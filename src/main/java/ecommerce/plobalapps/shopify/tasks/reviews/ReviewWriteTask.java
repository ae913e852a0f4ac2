/*
 * Posts a review to the back end's review service and emits a Boolean. The ReviewWriteModel is
 * serialized with Gson, "type" is added, and the JSON goes to the base URL plus "reviews" with the
 * App-Id header. Network failures and a non-JSON success body end as error emissions.
 */
package ecommerce.plobalapps.shopify.tasks.reviews;

import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONObject;

import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import privaza.android.baselib.model.integrations.ReviewWriteModel;
import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.AppConfig;

/** Posts a review to the app back end's review service (type names the provider); emits whether it was taken. */
public class ReviewWriteTask {
    private final ReviewWriteModel review;
    private final Context context;
    private final String type;

    public ReviewWriteTask(ReviewWriteModel review, Context context, String type) {
        this.review = review;
        this.context = context;
        this.type = type;
    }

    public Observable<Object> getObservable() {
        return Observable.fromCallable(() -> {
            // put replaces any "type" field the model's JSON already had.
            JSONObject body = new JSONObject(new Gson().toJson(review)).put("type", type);
            Request request = new Request.Builder().url(AnalyticsTracker.getInstance(context).getBaseUrl(context) + "reviews")
                    .header("App-Id", AppConfig.clientBasicInfo.getApp_id())
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8"))).build();
            // A body without an "error" key counts as refused, because optInt falls back to 1.
            // Only a success status together with error 0 gives true.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                // a refused review is an answer (false), not a failure
                return response.isSuccessful() && new JSONObject(response.body().string()).optInt("error", 1) == 0;
            }
        });
    }
}
