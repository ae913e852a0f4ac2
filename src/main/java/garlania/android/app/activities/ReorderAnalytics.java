package garlania.android.app.activities;

import android.content.Context;

import java.util.LinkedHashMap;

import privaza.android.baselib.utils.AnalyticsTracker;

/** The "Reorder" event: an order's lines were put in the cart again. */
final class ReorderAnalytics {
    private ReorderAnalytics() {}

    static void sendReOrderAnalytics(Context context, String orderName) {
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        // "Order Name" is the event's only property, and orderName goes into it unchanged.
        values.put("Order Name", orderName);
        AnalyticsTracker.getInstance(context).trackEvent("Reorder", values);
    }
}
