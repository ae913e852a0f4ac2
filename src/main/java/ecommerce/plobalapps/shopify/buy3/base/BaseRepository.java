/*
 * Gives repositories a call helper that runs blocking store work on the io scheduler and answers
 * through ResponseCallback on the main thread.
 */
package ecommerce.plobalapps.shopify.buy3.base;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Runs a repository's store calls in the background and answers on the main thread. */
public abstract class BaseRepository {

    public interface ResponseCallback<T> {
        void onResponse(T response);

        void onError(Throwable throwable);
    }

    /** Exactly one of the callback's methods answers. */
    @SuppressWarnings("unchecked")
    protected <T> void call(Callable<T> work, ResponseCallback<T> callback) {
        // Wrapping the result or the exception in an array keeps the Observable from ever emitting
        // an error, so subscribe needs no error consumer. It also lets a null result through,
        // which RxJava 2's fromCallable would otherwise reject.
        Observable.fromCallable(() -> {
                    try {
                        return new Object[] {work.call(), null};
                    } catch (Exception e) {
                        return new Object[] {null, e};
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outcome -> {
                    // An empty error slot means success, so work that returns null still reaches
                    // onResponse, with null.
                    if (outcome[1] == null) callback.onResponse((T) outcome[0]);
                    else callback.onError((Throwable) outcome[1]);
                });
    }
}
