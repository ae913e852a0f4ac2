package ecommerce.plobalapps.shopify.cart2.notifications;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import io.reactivex.Observable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import privaza.android.baselib.NotificationModel;
import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.AppConfig;

/**
 * The app's pull notifications from the app back end, newest first, one page after a cursor (the
 * last notification id shown; empty for the first page). Notifications for one customer come
 * with customerId (empty: the ones for everybody). The first page also gives the unread count,
 * counted from the last visit (preference last_visited_notification_id, epoch seconds), into
 * AppConfig.notificationCount.
 */
public class NotificationFetcher {
    private static final int PAGE_SIZE = 10;
    private final Context context;
    private final String customerId;

    public NotificationFetcher(Context context, String customerId) {
        this.context = context;
        this.customerId = customerId;
    }

    /** Emits the page as an ArrayList of NotificationModel (empty after the last one). */
    public Observable<Object> fetch(String lastNotificationId) {
        // fromCallable defers the work to subscription and runs it on the subscribing thread.
        // Every subscription sends a new request, and any exception thrown here reaches onError.
        return Observable.fromCallable(() -> {
            // This is 0 until a visit has been stored. It is sent as last_visited so that unread
            // notifications are counted from it.
            long lastVisit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .getLong("last_visited_notification_id", 0);
            HttpUrl.Builder url = HttpUrl.get(AnalyticsTracker.getInstance(context).getBaseUrl(context) + "notifications")
                    .newBuilder().addQueryParameter("limit", String.valueOf(PAGE_SIZE))
                    .addQueryParameter("last_visited", String.valueOf(lastVisit));
            // A null or empty cursor asks for the first page, so "after" is left out.
            if (!TextUtils.isEmpty(lastNotificationId)) url.addQueryParameter("after", lastNotificationId);
            if (!TextUtils.isEmpty(customerId)) url.addQueryParameter("customer_id", customerId);
            Request request = new Request.Builder().url(url.build()).header("App-Id", AppConfig.clientBasicInfo.getApp_id()).build();
            // try-with-resources closes the response on every path, including the throws below.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) throw new Exception("HTTP " + response.code() + " from " + request.url());
                JSONObject answer = new JSONObject(response.body().string());
                // Only the first page sets the count, so later pages leave it as it is. A missing
                // unread_count fails the whole page.
                if (TextUtils.isEmpty(lastNotificationId)) AppConfig.notificationCount = answer.getInt("unread_count");
                JSONArray items = answer.getJSONArray("notifications");
                ArrayList<NotificationModel> page = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    NotificationModel model = new NotificationModel();
                    model.notificationId = item.getString("notification_id");
                    model.title = item.getString("title");
                    model.type = item.getString("type");
                    // Only value is optional, and it becomes "" when absent. A missing id, title
                    // or type fails the whole page.
                    model.value = item.optString("value");
                    page.add(model);
                }
                return page;
            }
        });
    }
}
