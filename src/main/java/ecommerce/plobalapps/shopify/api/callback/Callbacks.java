package ecommerce.plobalapps.shopify.api.callback;

/** Answers of the api fetchers, on the main thread. */
public interface Callbacks {
    /**
     * When the call goes through ShopifyClient.run, these methods are called on the main thread.
     */
    interface OrderCallback<T> {
        void onResponse(T response);

        void onError(Throwable throwable);
    }
}
