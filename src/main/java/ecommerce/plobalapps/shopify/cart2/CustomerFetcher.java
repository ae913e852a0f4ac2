package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;

/**
 * The shop's customer accounts through the Storefront API: register, log in, and read the signed-in
 * customer (kept by SDKUtility). Every call blocks: run it off the main thread.
 */
public class CustomerFetcher {
    private final Context context;

    public CustomerFetcher(Context context) {
        // Only the application context is kept, so a fetcher held past a screen does not keep that
        // screen alive. SDKUtility.getInstance is called for its effect: the rest of the class
        // reaches SDKUtility only through static calls.
        this.context = context.getApplicationContext();
        SDKUtility.getInstance(this.context);
    }

    /** A new access token for e-mail and password, then the customer, kept as the signed-in one. */
    public Customer logIn(String email, String password) throws Exception {
        // The store asks for the token with its expiry and for any user errors. A wrong password
        // or unknown e-mail comes back as user errors in the data, not as a GraphError.
        Storefront.CustomerAccessTokenCreatePayload payload = mutate(Storefront.mutation(m -> m.customerAccessTokenCreate(
                new Storefront.CustomerAccessTokenCreateInput(email, password),
                p -> p.customerAccessToken(t -> t.accessToken().expiresAt()).customerUserErrors(e -> e.field().message().code()))))
                .getCustomerAccessTokenCreate();
        // This must come before the token is read, because when the store refuses, the payload
        // carries errors and no token.
        failOn(payload.getCustomerUserErrors());
        // The expiry goes through date(), so it is null when the store's text does not match that
        // format.
        Customer customer = fetch(token(payload.getCustomerAccessToken()));
        // The token was just issued, so a null customer here is reported as a general failure, not
        // as a lost session.
        if (customer == null) throw new Exception(context.getString(R.string.msg_something_went_wrong));
        save(customer);
        return customer;
    }

    /** Creates the account, then logs in with it. */
    public Customer register(String firstName, String lastName, String email, String password) throws Exception {
        Storefront.CustomerCreatePayload payload = mutate(Storefront.mutation(m -> m.customerCreate(
                new Storefront.CustomerCreateInput(email, password).setFirstName(firstName).setLastName(lastName),
                p -> p.customer(c -> c.email()).customerUserErrors(e -> e.field().message().code()))))
                .getCustomerCreate();
        failOn(payload.getCustomerUserErrors());
        // customerCreate returns no token, so a second call logs in with the same e-mail and
        // password. A failure there still leaves the account created.
        return logIn(email, password);
    }

    /** The customer the token belongs to, or null when the store does not know the token (expired, or the customer is gone). */
    public Customer fetch(Customer.CustomerAccessToken token) throws GraphError {
        Storefront.Customer customer = query(Storefront.query(q -> q.customer(token.accessToken,
                c -> c.email().firstName().lastName().phone()))).getCustomer();
        // An unknown token is an answer, not an error. Callers treat null as "signed out".
        if (customer == null) return null;
        // taxPrice holds the first name and name the e-mail (see the model)
        Customer model = new Customer(customer.getId().toString(), token, customer.getFirstName(), customer.getEmail(),
                customer.getEmail(), null, null, new ArrayList<>(), new ArrayList<>());
        model.firstName = customer.getFirstName();
        // lastName is never null on the model; a missing one becomes "".
        model.lastName = customer.getLastName() == null ? "" : customer.getLastName();
        model.phone = customer.getPhone();
        return model;
    }

    /** Keeps the customer as the signed-in one; the default address picked on this device stays. */
    public void save(Customer customer) {
        Customer stored = SDKUtility.getCustomer();
        // The default address carries over only to the same customer id. A different customer
        // never inherits it.
        if (stored != null && stored.id.equals(customer.id)) customer.defaultAddress = stored.defaultAddress;
        SDKUtility.getInstance(context).setCustomer(customer);
    }

    /** Request 49: the signed-in customer as the store has it now (key customer_details, Gson JSON). */
    public Bundle customerDetails(String tag) {
        Bundle reply = reply(tag);
        Customer stored = SDKUtility.getCustomer();
        try {
            // No stored customer and a token the store rejects both end in denied().
            Customer customer = stored == null ? null : fetch(stored.accessToken);
            if (customer == null) return denied(reply);
            save(customer);
            reply.putBoolean("REQUEST_STATUS", true);
            // The stored customer is sent, not the one just fetched, so the JSON includes the
            // default address that save() kept.
            reply.putString(context.getString(R.string.customer_details), new Gson().toJson(SDKUtility.getCustomer()));
        } catch (GraphError e) {
            // The store could not be asked. REQUEST_STATUS stays false and the stored customer is
            // left as it was.
            reply.putString(context.getString(R.string.message), e.getMessage());
        }
        return reply;
    }

    /** Request 48: the signed-in customer's latest orders (key order_history, ArrayList of Customer.Order). */
    public Bundle orderHistory(String tag) {
        Bundle reply = reply(tag);
        Customer stored = SDKUtility.getCustomer();
        try {
            // Only the first 10 orders are read, with no paging.
            Storefront.Customer customer = stored == null ? null : query(Storefront.query(q -> q.customer(stored.accessToken.accessToken,
                    c -> c.orders(a -> a.first(10), o -> o.edges(e -> e.node(n -> n.name().orderNumber().processedAt()
                            .totalPriceV2(p -> p.amount().currencyCode()))))))).getCustomer();
            if (customer == null) return denied(reply);
            ArrayList<Customer.Order> orders = new ArrayList<>();
            for (Storefront.OrderEdge edge : customer.getOrders().getEdges()) {
                Storefront.Order o = edge.getNode();
                Storefront.MoneyV2 total = o.getTotalPriceV2();
                // Order.phone holds the order's name (see the model)
                orders.add(new Customer.Order(null, null, o.getOrderNumber(), o.getName(), o.getName(), date(o.getProcessedAt()),
                        total.getAmount(), total.getCurrencyCode().name(), new BigDecimal(total.getAmount()), new ArrayList<>(), null, null, null));
            }
            reply.putBoolean("REQUEST_STATUS", true);
            reply.putSerializable(context.getString(R.string.order_history), orders);
        } catch (GraphError e) {
            reply.putString(context.getString(R.string.message), e.getMessage());
        }
        return reply;
    }

    private Bundle reply(String tag) {
        Bundle reply = new Bundle();
        reply.putString("TAG", tag);
        // Starts as false, so every early return reads as a failure unless a success path sets it
        // true.
        reply.putBoolean("REQUEST_STATUS", false);
        return reply;
    }

    /** The store does not know the signed-in customer's token: the session is over. */
    private Bundle denied(Bundle reply) {
        reply.putString(context.getString(R.string.message), context.getString(R.string.tag_access_denied));
        return reply;
    }

    private static Storefront.Mutation mutate(Storefront.MutationQuery mutation) throws GraphError {
        // The no-cache client is used, so every answer is read from the store rather than from an
        // earlier reply.
        return data(SDKUtility.getNoCacheGraphClient().mutateGraph(mutation).execute());
    }

    private static Storefront.QueryRoot query(Storefront.QueryRootQuery query) throws GraphError {
        return data(SDKUtility.getNoCacheGraphClient().queryGraph(query).execute());
    }

    private static <T> T data(GraphResponse<T> response) throws GraphError {
        // Only the first GraphQL error is reported. A reply with neither errors nor data gets a
        // fixed message.
        if (response.hasErrors() || response.data() == null) {
            throw new GraphError(response.hasErrors() ? response.errors().get(0).message() : "No answer from the store");
        }
        return response.data();
    }

    /** The store's refusal (wrong password, e-mail taken, ...) as the exception's message. */
    private static void failOn(List<Storefront.CustomerUserError> errors) throws Exception {
        // Only the first user error reaches the caller.
        if (errors != null && !errors.isEmpty()) throw new Exception(errors.get(0).getMessage());
    }

    private static Customer.CustomerAccessToken token(Storefront.CustomerAccessToken token) {
        return new Customer.CustomerAccessToken(token.getAccessToken(), date(token.getExpiresAt()));
    }

    /** A DateTime scalar (UTC, "Z") as a Date; null when absent or unreadable. */
    static Date date(String dateTime) {
        // Nothing is thrown here: a null input gives null, and so does text in any other shape.
        if (dateTime == null) return null;
        // A new format is made on each call because SimpleDateFormat is not thread-safe and this
        // runs on background threads. The pattern needs whole seconds and a literal Z. Fractional
        // seconds or an offset such as +02:00 give null.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(dateTime);
        } catch (ParseException e) {
            return null;
        }
    }
}
