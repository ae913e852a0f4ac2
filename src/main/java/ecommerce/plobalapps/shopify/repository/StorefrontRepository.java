/*
 * Wraps the Storefront GraphClient in RxJava Singles: each query runs when the Single is
 * subscribed, and both GraphQL errors in the response and failed calls become a
 * RepositoryException.
 */
package ecommerce.plobalapps.shopify.repository;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphError;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;

import io.reactivex.Single;

/** Storefront queries as Singles; a failed call is a RepositoryException. */
public class StorefrontRepository {
    private final GraphClient graphClient;

    public StorefrontRepository(GraphClient graphClient) {
        this.graphClient = graphClient;
    }

    /** The shop's localization; errorMessage, when not empty, replaces the store's message. */
    public Single<Storefront.Localization> queryLocalization(Storefront.LocalizationQueryDefinition query, String errorMessage) {
        return Single.fromCallable(() -> {
            try {
                // execute blocks until the store answers, so the Single must be subscribed off the
                // main thread.
                GraphResponse<Storefront.QueryRoot> response = graphClient.queryGraph(Storefront.query(q -> q.localization(query))).execute();
                // Only the first GraphQL error's message is used.
                if (response.hasErrors()) throw new RepositoryException(message(errorMessage, response.errors().get(0).message()));
                return response.data().getLocalization();
            } catch (GraphError e) {
                throw new RepositoryException(message(errorMessage, e.getMessage()));
            }
        });
    }

    private static String message(String callers, String stores) {
        // Example: a caller message of "" and a store message of "Access denied" give "Access
        // denied"; a caller message of "No network" wins over any store text.
        return callers == null || callers.isEmpty() ? stores : callers;
    }
}
