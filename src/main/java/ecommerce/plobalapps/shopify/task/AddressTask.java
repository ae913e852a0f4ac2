/*
 * Loads the address book from the local ShopifyDbHelper store on an IO thread and reports it on
 * the main thread through the TaskCallback. The background step packs its outcome into a two-slot
 * array, and the main-thread step unpacks it to choose between success and failure.
 */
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
        // The application context is kept because the task may outlive the screen that started it.
        this.context = context.getApplicationContext();
        this.address = address;
        this.callback = callback;
    }

    public void start() {
        Observable.fromCallable(() -> {
                    try {
                        // Slot 0 records success, and slot 1 carries either the addresses or the
                        // error text.
                        return new Object[] {true, new ShopifyDbHelper(context).getAddresses(-1, address.getEmail())};
                    } catch (RuntimeException e) {
                        // A RuntimeException becomes a failure rather than a stream error; when
                        // the exception has no message, the text "null" is sent.
                        return new Object[] {false, String.valueOf(e.getMessage())};
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outcome -> {
                    if ((Boolean) outcome[0]) callback.onTaskCompleted(outcome[1]);
                    else callback.onTaskFailed(outcome[1]);
                });
    }
}
