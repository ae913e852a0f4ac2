package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.buy3.checkout.CheckoutRepository;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Checkout2;
import ecommerce.plobalapps.shopify.model.CheckoutException;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * A task on the one-page checkout's store checkout (SDKUtility.checkoutNew): runs in the background
 * and answers on the main thread, onTaskCompleted with its result, onTaskFailed with the store's
 * message (or the object a task fails with).
 */
public abstract class CheckoutTask {
    protected final Context context;
    private final TaskCallback callback;

    CheckoutTask(Context context, TaskCallback callback) {
        // The application context is kept so that a task that outlives its screen does not hold on
        // to an Activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /** Runs the task; exactly one of the callback's methods answers, never with null. */
    public void execute() {
        Observable.fromCallable(() -> {
                    try {
                        // The result travels inside an array, so a null result is not rejected by
                        // RxJava.
                        return new Object[] {true, run()};
                    } catch (Failure e) {
                        // A Failure answers with its own result object rather than a message.
                        return new Object[] {false, e.result};
                    } catch (Exception e) {
                        // Other exceptions answer with their message, or with their toString when
                        // the message is null. A bare NullPointerException gives
                        // "java.lang.NullPointerException".
                        return new Object[] {false, e.getMessage() != null ? e.getMessage() : e.toString()};
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(outcome -> {
                    if ((Boolean) outcome[0]) callback.onTaskCompleted(outcome[1]);
                    else callback.onTaskFailed(outcome[1]);
                });
    }

    public void start() {
        execute();
    }

    protected abstract Object run() throws Exception;

    /** Ends the task with onTaskFailed(result). */
    static final class Failure extends Exception {
        /**
         * Transient because exceptions are Serializable and the result object need not be.
         */
        final transient Object result;

        Failure(Object result) {
            this.result = result;
        }
    }

    GraphClient client() {
        SDKUtility.getInstance(context);
        return SDKUtility.getNoCacheGraphClient();
    }

    /**
     * Throws CheckoutException (unchecked, since no throws clause is needed) when no checkout is
     * stored. execute() turns it into a failure with that message.
     */
    Checkout2 current() {
        Checkout2 checkout = SDKUtility.getInstance(context).getCheckoutNew();
        if (checkout == null) throw new CheckoutException(context.getString(R.string.msg_checkout_not_found));
        return checkout;
    }

    ID checkoutId() {
        return new ID(current().id);
    }

    /**
     * Errors in the response, or missing data, become a CheckoutException.
     */
    Storefront.Mutation mutate(Storefront.MutationQueryDefinition definition) throws Exception {
        return CheckoutRepository.data(client().mutateGraph(Storefront.mutation(definition)).execute());
    }

    /** The checkout and user errors of a checkout mutation's answer. */
    static <T extends Storefront.CheckoutPayloadQuery<T>> void select(T payload) {
        // The same SELECTION as reads, so every mutation answer maps through toCheckout2 alike.
        payload.checkout(CheckoutRepository.SELECTION).checkoutUserErrors(e -> e.field().message().code());
    }

    /** Keeps the answered checkout (with the billing address, card payment and payment options of the one it replaces) and its discount code. */
    Checkout2 store(Storefront.CheckoutPayload payload) {
        return store(CheckoutRepository.checkout(payload));
    }

    Checkout2 store(Checkout2 checkout) {
        SDKUtility sdk = SDKUtility.getInstance(context);
        Checkout2 previous = sdk.getCheckoutNew();
        // toCheckout2 never sets the billing address, options or payment id. They are carried over
        // only when the answer is the same checkout; a checkout with a new id starts without them.
        // The previous paymentId is used only if the new checkout has none.
        if (previous != null && previous.id.equals(checkout.id)) {
            checkout.billingAddress = previous.billingAddress;
            checkout.availableOptions = previous.availableOptions;
            if (checkout.paymentId == null) checkout.paymentId = previous.paymentId;
        }
        sdk.setCheckoutNew(checkout);
        // The session is replaced every time, with null when the checkout has no discount code.
        Checkout.setSession(CheckoutRepository.discount(checkout));
        return checkout;
    }

    /** Reads the stored checkout again from the store. */
    Checkout2 reload() throws Exception {
        ID id = checkoutId();
        Storefront.QueryRoot root = CheckoutRepository.data(client().queryGraph(Storefront.query(r -> r.node(id, n -> n.onCheckout(CheckoutRepository.SELECTION)))).execute());
        // A checkout the store no longer returns fails the same way as a missing stored one.
        if (!(root.getNode() instanceof Storefront.Checkout)) throw new CheckoutException(context.getString(R.string.msg_checkout_not_found));
        return store(CheckoutRepository.toCheckout2((Storefront.Checkout) root.getNode()));
    }
}
