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

    protected <T> void call(Callable<T> work, ResponseCallback<T> callback) {
        Observable.fromCallable(work)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onResponse, callback::onError);
    }
}
