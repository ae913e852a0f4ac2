/*
 * Fetches one page of the signed-in customer's orders in the background and hands it to the
 * callback. execute runs fetch on an io thread; fetch takes the token of the customer SDKUtility
 * holds, builds one query whose order fields come from define, and turns each edge into a
 * Customer.Order through toOrder. The caller passes back the cursor of the previous answer to move
 * on, and stops once object3 is true.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;

import com.shopify.buy3.GraphError;
import com.shopify.buy3.Storefront;

import java.math.BigDecimal;
import java.util.ArrayList;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ConfigModel;

/**
 * A page of the signed-in customer's orders (Storefront customer { orders(first, after) }), newest
 * first. Success answers a ConfigModel: object1 the page's Customer.Order list, object2 the cursor
 * to pass for the next page, object3 true when this page is the last. Failures (no customer, store
 * errors) answer the message. The callback runs on the main thread.
 */
public class OrdersFetchTask {
    /**
     * Orders asked for per request: with 2, a customer with five orders takes three calls, the
     * last answering one order and object3 true.
     */
    static final int PAGE_SIZE = 2;
    private final String cursor;
    private final TaskCallback callback;

    public OrdersFetchTask(Context context, String cursor, TaskCallback callback) {
        this.cursor = cursor;
        this.callback = callback;
    }

    public void execute() {
        // Any exception from fetch, including the GraphError for no signed-in customer, reaches
        // onTaskFailed with its message.
        Observable.fromCallable(this::fetch).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onTaskCompleted, e -> callback.onTaskFailed(e.getMessage()));
    }

    private ConfigModel fetch() throws GraphError {
        Customer stored = SDKUtility.getCustomer();
        if (stored == null || stored.accessToken == null) throw new GraphError("No customer is signed in");
        // An empty cursor counts as none, so both null and "" ask for the first page instead of
        // sending an empty after argument.
        String after = cursor == null || cursor.isEmpty() ? null : cursor;
        Storefront.QueryRootQuery query = Storefront.query(q -> q.customer(stored.accessToken.accessToken,
                c -> c.orders(a -> { a.first(PAGE_SIZE); if (after != null) a.after(after); }, o -> o
                        .pageInfo(p -> p.hasNextPage())
                        .edges(e -> e.cursor().node(OrdersFetchTask::define)))));
        com.shopify.buy3.GraphResponse<Storefront.QueryRoot> response = SDKUtility.getNoCacheGraphClient().queryGraph(query).execute();
        // With errors the first error's message is used; a response with no errors but no data
        // still fails, with a fixed message.
        if (response.hasErrors() || response.data() == null) {
            throw new GraphError(response.hasErrors() ? response.errors().get(0).message() : "No answer from the store");
        }
        Storefront.Customer customer = response.data().getCustomer();
        // The store answers no customer when it does not know the token, so a stale session shows
        // as a failure here.
        if (customer == null) throw new GraphError("Customer access token is invalid");
        ArrayList<Customer.Order> orders = new ArrayList<>();
        // next starts as the given cursor, so a page with no orders hands the same cursor back;
        // otherwise it ends as the last edge's cursor, e.g. edges c5 and c6 after c4 give c6.
        String next = cursor;
        for (Storefront.OrderEdge edge : customer.getOrders().getEdges()) {
            orders.add(toOrder(edge.getNode()));
            next = edge.getCursor();
        }
        ConfigModel model = new ConfigModel();
        model.object1 = orders;
        model.object2 = next;
        model.object3 = !customer.getOrders().getPageInfo().getHasNextPage();
        return model;
    }

    /** The order fields the order screens show. */
    public static void define(Storefront.OrderQuery n) {
        // Line items are capped at 250 per order; each line also brings its variant's title and
        // that variant's product title.
        n.name().orderNumber().processedAt().financialStatus().fulfillmentStatus().statusUrl().customerUrl()
                .totalPriceV2(m -> m.amount().currencyCode())
                .lineItems(l -> l.first(250), l -> l.edges(le -> le.node(li -> li.title().quantity()
                        .originalTotalPrice(m -> m.amount().currencyCode()).variant(v -> v.title().product(p -> p.title())))));
    }

    /** The store's order as the app keeps it: bare variant and product ids (sku holds the product's), vendor the variant's title. */
    public static Customer.Order toOrder(Storefront.Order o) {
        Storefront.MoneyV2 total = o.getTotalPriceV2();
        ArrayList<OrderLineItem> lines = new ArrayList<>();
        for (Storefront.OrderLineItemEdge le : o.getLineItems().getEdges()) {
            Storefront.OrderLineItem li = le.getNode();
            Storefront.ProductVariant v = li.getVariant();
            // A line without a variant keeps an empty variant id and a null product id and vendor,
            // so no product is read for it.
            lines.add(new OrderLineItem(v == null ? "" : bare(v.getId().toString()), v == null ? null : bare(v.getProduct().getId().toString()),
                    li.getTitle(), v == null ? null : v.getTitle(), li.getQuantity(), new ArrayList<>(),
                    new BigDecimal(li.getOriginalTotalPrice().getAmount()), null, new java.util.HashMap<>()));
        }
        // Order.phone holds the order's name and lastName the order's id (see the model)
        Customer.Order order = new Customer.Order(null, o.getId().toString(), o.getOrderNumber(), o.getName(), o.getName(),
                CustomerFetcher.date(o.getProcessedAt()), total.getAmount(), total.getCurrencyCode().name(),
                new BigDecimal(total.getAmount()), lines, o.getStatusUrl(), null, total.getCurrencyCode().name());
        // Status enums are kept by name, null when the store gives none.
        order.fulfillmentStatus = o.getFulfillmentStatus() == null ? null : o.getFulfillmentStatus().name();
        order.financialStatus = o.getFinancialStatus() == null ? null : o.getFinancialStatus().name();
        order.customerUrl = o.getCustomerUrl();
        return order;
    }

    private static String bare(String gid) {
        return gid.substring(gid.lastIndexOf('/') + 1);
    }
}
