package ecommerce.plobalapps.shopify.task;

import android.content.Context;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.AddressModel;

/**
 * The address book of the e-mail on the given address (a signed-in customer's or a guest's): action
 * list completes with its addresses (ArrayList of AddressModel).
 */
public class AddressTask {
    private final Context context;
    private final AddressModel address;
    private final TaskCallback callback;

    public AddressTask(int what, Object replyTo, Context context, AddressModel address, String action, TaskCallback callback) {
        this.context = context.getApplicationContext();
        this.address = address;
        this.callback = callback;
    }

    public void start() {
        Observable.fromCallable(() -> new ShopifyDbHelper(context).getAddresses(-1, address.getEmail()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onTaskCompleted, e -> callback.onTaskFailed(String.valueOf(e.getMessage())));
    }
}
