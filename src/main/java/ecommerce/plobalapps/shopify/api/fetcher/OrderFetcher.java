/*
 * Fetches one order by its global id through ShopifyClient, so the query runs off the main thread
 * and the callback answers on it. The Order fields are selected by OrdersFetchTask.define, and the
 * node is turned into the app's Customer.Order by OrdersFetchTask.toOrder, so both must agree on
 * the fields.
 */
package ecommerce.plobalapps.shopify.api.fetcher;

import android.content.Context;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.api.callback.Callbacks;
import ecommerce.plobalapps.shopify.api.client.ShopifyClient;
import ecommerce.plobalapps.shopify.cart2.OrdersFetchTask;
import ecommerce.plobalapps.shopify.model.Customer;

/** One order as the store has it now (Storefront node(id) on Order), with the fields the order list reads. */
public class OrderFetcher {
    private final ShopifyClient client;
    private final GraphClient graphClient;

    public OrderFetcher(ShopifyClient client, GraphClient graphClient, Context context, String sourceScreen) {
        this.client = client;
        this.graphClient = graphClient;
    }

    public void fetchOrder(ID id, Callbacks.OrderCallback<Customer.Order> callback) {
        client.run(() -> {
            GraphResponse<Storefront.QueryRoot> response = graphClient.queryGraph(Storefront.query(q ->
                    q.node(id, n -> n.onOrder(OrdersFetchTask::define)))).execute();
            // Only the first GraphQL error's message is kept. Throwing inside the callable is what
            // routes the failure to callback.onError.
            if (response.hasErrors()) throw new GraphError(response.errors().get(0).message());
            // instanceof is false for a null node too, so an unknown id and a node of another type
            // both end as an error rather than a null order.
            if (!(response.data().getNode() instanceof Storefront.Order)) throw new GraphError("No order " + id);
            return OrdersFetchTask.toOrder((Storefront.Order) response.data().getNode());
        }, callback);
    }
}
