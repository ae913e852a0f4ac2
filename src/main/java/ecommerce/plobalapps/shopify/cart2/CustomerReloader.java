package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * Reads the signed-in customer anew from the store, in the background, and answers whether someone
 * is still signed in (what, keys REQUEST_STATUS, is_user_loged_in, customer_details). A customer
 * the store no longer knows (deleted, or the token no longer works) is signed out; when the store
 * cannot be reached the stored customer stays and REQUEST_STATUS is false. sourceScreen names the
 * screen that asked (analytics only).
 */
public class CustomerReloader {
    private final int what;
    private final Messenger replyTo;
    private final Context context;

    /**
     * sourceScreen is not kept.
     */
    public CustomerReloader(int what, Messenger replyTo, Context context, String sourceScreen) {
        this.what = what;
        this.replyTo = replyTo;
        this.context = context.getApplicationContext();
    }

    public void start() {
        // There is no observeOn, so send() runs on the io thread. No error handler is needed
        // because reload() catches every exception.
        Observable.fromCallable(this::reload).subscribeOn(Schedulers.io()).subscribe(this::send);
    }

    private Bundle reload() {
        CustomerFetcher fetcher = new CustomerFetcher(context);
        Customer stored = SDKUtility.getCustomer();
        Bundle reply = new Bundle();
        reply.putString("TAG", context.getString(R.string.is_user_loged_in));
        try {
            Customer customer = stored == null ? null : fetcher.fetch(stored.accessToken);
            if (customer == null) {
                // The customer is signed out only when the store answered and does not know the
                // token, or when nobody was stored.
                SDKUtility.getInstance(context).setCustomer(null);
            } else {
                fetcher.save(customer);
                reply.putString(context.getString(R.string.customer_details), new Gson().toJson(SDKUtility.getCustomer()));
            }
            // This is true even after signing out: the check itself succeeded, and
            // is_user_loged_in carries the result.
            reply.putBoolean("REQUEST_STATUS", true);
            reply.putBoolean(context.getString(R.string.is_user_loged_in), customer != null);
        } catch (Exception e) {
            reply.putBoolean("REQUEST_STATUS", false);
            reply.putString(context.getString(R.string.message), e.getMessage());
        }
        return reply;
    }

    private void send(Bundle reply) {
        // With no replyTo the result is dropped, but the stored customer is still updated.
        if (replyTo != null) {
            Message answer = Message.obtain(null, what);
            answer.setData(reply);
            try {
                replyTo.send(answer);
            } catch (RemoteException e) {
                // the screen that asked is gone
            }
        }
    }
}
