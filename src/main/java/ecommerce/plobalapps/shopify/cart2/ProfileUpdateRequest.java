/*
 * Sends one customerUpdate with the stored customer's token, then reads the customer back with
 * CustomerFetcher and keeps it through save. start runs update on an io thread; any exception,
 * from a missing session to a store refusal, becomes onTaskFailed with its message.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.text.TextUtils;

import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import java.util.List;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;

/**
 * Updates the signed-in customer's profile in the store (Storefront customerUpdate): the fields given
 * non-empty change, the others stay. A new password makes the store drop the customer's old access
 * tokens. The callback runs on the main thread: onTaskCompleted(the updated Customer, also kept as
 * the signed-in one) or onTaskFailed(the store's message). requestCode and replyTo are not used
 * (callers pass -1 and null).
 */
public class ProfileUpdateRequest {
    private final Context context;
    private final String firstName, lastName, email, phone, password;
    private final TaskCallback callback;

    public ProfileUpdateRequest(int requestCode, Object replyTo, Context context, String firstName, String lastName,
                                String email, String phone, String password, TaskCallback callback) {
        this.context = context.getApplicationContext();
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.callback = callback;
    }

    /** Sends the update in the background. */
    public void start() {
        Observable.fromCallable(this::update).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onTaskCompleted, error -> callback.onTaskFailed(error.getMessage()));
    }

    private Customer update() throws Exception {
        CustomerFetcher fetcher = new CustomerFetcher(context);
        Customer stored = SDKUtility.getCustomer();
        // Without a stored customer there is no token to send, so this fails before any network
        // call.
        if (stored == null) throw new Exception(context.getString(R.string.tag_access_denied));
        Storefront.CustomerUpdateInput input = new Storefront.CustomerUpdateInput();
        if (!TextUtils.isEmpty(firstName)) input.setFirstName(firstName);
        if (!TextUtils.isEmpty(lastName)) input.setLastName(lastName);
        if (!TextUtils.isEmpty(email)) input.setEmail(email);
        if (!TextUtils.isEmpty(phone)) input.setPhone(phone);
        if (!TextUtils.isEmpty(password)) input.setPassword(password);
        // The payload selects customerAccessToken too, so a token the store issues with the update
        // can be used for the read below.
        GraphResponse<Storefront.Mutation> response = SDKUtility.getNoCacheGraphClient().mutateGraph(Storefront.mutation(m ->
                m.customerUpdate(stored.accessToken.accessToken, input, p -> p.customer(c -> c.email())
                        .customerAccessToken(t -> t.accessToken().expiresAt()).customerUserErrors(e -> e.field().message().code()))))
                .execute();
        // Transport or GraphQL errors give the generic message, while refusals in
        // customerUserErrors below pass on the store's own text.
        if (response.hasErrors() || response.data() == null) throw new Exception(context.getString(R.string.msg_something_went_wrong));
        Storefront.CustomerUpdatePayload payload = response.data().getCustomerUpdate();
        List<Storefront.CustomerUserError> errors = payload.getCustomerUserErrors();
        if (errors != null && !errors.isEmpty()) throw new Exception(errors.get(0).getMessage());
        Storefront.CustomerAccessToken newToken = payload.getCustomerAccessToken();
        // A new token, when the store returns one, replaces the stored one; fetch puts the token
        // it is given into the Customer, so save keeps it. With no new token the old one is used
        // for the read.
        Customer customer = fetcher.fetch(newToken == null ? stored.accessToken
                : new Customer.CustomerAccessToken(newToken.getAccessToken(), CustomerFetcher.date(newToken.getExpiresAt())));
        // A null customer means the store does not know the token used, so the session counts as
        // over.
        if (customer == null) throw new Exception(context.getString(R.string.tag_access_denied));
        fetcher.save(customer);
        return customer;
    }
}
