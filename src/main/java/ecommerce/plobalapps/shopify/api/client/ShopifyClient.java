/*
 * Provides one shared runner that executes a blocking store call on RxJava's io scheduler and
 * delivers the call's value, or its exception, to the callback on the Android main thread.
 */
package ecommerce.plobalapps.shopify.api.client;

import java.util.concurrent.Callable;

import ecommerce.plobalapps.shopify.api.callback.Callbacks;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Runs the api fetchers' store calls off the main thread and answers on it. */
public final class ShopifyClient {
    private static ShopifyClient instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ShopifyClient getInstance() {
        if (instance == null) instance = new ShopifyClient();
        return instance;
    }

    public <T> void run(Callable<T> call, Callbacks.OrderCallback<T> callback) {
        Observable.fromCallable(call).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onResponse, callback::onError);
    }
}
