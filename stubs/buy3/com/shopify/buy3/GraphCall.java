// Stand-in for the unavailable Storefront Android SDK (buy3): one GraphQL request, run
// synchronously or in the background. Written from this project's callers, not from the SDK's source.
package com.shopify.buy3;

public interface GraphCall<T> {
    /** Runs the request on the calling thread. */
    GraphResponse<T> execute() throws GraphError;

    /** Runs the request in the background and reports on the main thread; nothing is reported after cancel(). */
    void enqueue(Callback<T> callback);

    void cancel();

    interface Callback<T> {
        void onResponse(GraphResponse<T> response);

        void onFailure(GraphError error);
    }
}
