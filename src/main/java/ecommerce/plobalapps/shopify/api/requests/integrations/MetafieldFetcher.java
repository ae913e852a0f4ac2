/*
 * Fetches the given products in one nodes query and returns, for each product found, a map of
 * values keyed by its bare product id. Whether metafieldKey is null decides both the field
 * selection and which reader (storeValues or metafieldValues) fills each map. The two flags limit
 * which entries are written. The work is deferred in a Single that throws on the first GraphQL
 * error.
 */
package ecommerce.plobalapps.shopify.api.requests.integrations;

import android.content.Context;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.checkoutquery.ProductVariantsQuery;
import ecommerce.plobalapps.shopify.common.IDutility;
import io.reactivex.Single;
import privaza.android.baselib.model.ProductModel;

/**
 * What an integration shows for products, read from the store, as values by bare product id.
 * With a metafield key: the product's metafields in that namespace, "name" and "price" (each only
 * when asked for). Without: the store's own title ("name") and each variant's price (by bare
 * variant id).
 */
public class MetafieldFetcher {
    private final GraphClient graphClient;
    private final String metafieldKey;
    /**
     * These choose which entries each product map gets, under either mode.
     */
    private final boolean namePresent, pricePresent;

    public MetafieldFetcher(GraphClient graphClient, Context context, String metafieldKey, boolean namePresent, boolean pricePresent) {
        this.graphClient = graphClient;
        this.metafieldKey = metafieldKey;
        this.namePresent = namePresent;
        this.pricePresent = pricePresent;
    }

    /** The store's variant prices (and title). */
    public MetafieldFetcher(GraphClient graphClient, Context context, boolean pricePresent, boolean namePresent) {
        // This constructor takes pricePresent before namePresent and passes them on in the main
        // constructor's order, so swapping arguments at a call site silently swaps the two
        // outputs.
        this(graphClient, context, null, namePresent, pricePresent);
    }

    public Single<HashMap<String, HashMap<String, String>>> forProducts(ArrayList<ProductModel> products) {
        return Single.fromCallable(() -> {
            List<ID> ids = new ArrayList<>();
            // products must not be null. Each product_id is passed with the Product prefix to
            // IDutility to form the id the nodes query takes.
            for (ProductModel product : products) {
                ids.add(new ID(IDutility.getEndPointwithID("gid://shopify/Product/", product.getProduct_id())));
            }
            // The constructor chosen decides which product fields come back. storeValues reads
            // title and variant prices and metafieldValues reads metafields, so each selection
            // must include what its reader uses.
            ProductVariantsQuery selection = metafieldKey == null ? new ProductVariantsQuery("true") : new ProductVariantsQuery(false);
            GraphResponse<Storefront.QueryRoot> response = graphClient.queryGraph(Storefront.query(
                    q -> q.nodes(ids, n -> n.onProduct(selection)))).execute();
            if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
            HashMap<String, HashMap<String, String>> values = new HashMap<>();
            for (Storefront.Node node : response.data().getNodes()) {
                // Unknown ids yield null or non-product nodes and get no entry, so a product
                // missing from the result was not found in the store.
                if (node instanceof Storefront.Product) {
                    Storefront.Product product = (Storefront.Product) node;
                    values.put(bare(product.getId()), metafieldKey == null ? storeValues(product) : metafieldValues(product));
                }
            }
            return values;
        });
    }

    private HashMap<String, String> metafieldValues(Storefront.Product product) {
        HashMap<String, String> values = new HashMap<>();
        for (Storefront.MetafieldEdge edge : product.getMetafields().getEdges()) {
            Storefront.Metafield metafield = edge.getNode();
            // Metafields of other namespaces are skipped. If a namespace held a key twice, the
            // later edge would overwrite the earlier one.
            if (!metafieldKey.equals(metafield.getNamespace())) continue;
            if ((namePresent && metafield.getKey().equals("name")) || (pricePresent && metafield.getKey().equals("price"))) {
                values.put(metafield.getKey(), metafield.getValue());
            }
        }
        return values;
    }

    private HashMap<String, String> storeValues(Storefront.Product product) {
        HashMap<String, String> values = new HashMap<>();
        // The title and the variant prices share one map, told apart only by key. For example,
        // title "Cap" with variants .../41 at 9.00 and .../42 at 12.00 gives {name=Cap, 41=9.00,
        // 42=12.00}.
        if (namePresent) values.put("name", product.getTitle());
        if (pricePresent) {
            for (Storefront.ProductVariantEdge edge : product.getVariants().getEdges()) {
                values.put(bare(edge.getNode().getId()), edge.getNode().getPriceV2().getAmount());
            }
        }
        return values;
    }

    /**
     * Takes the text after the last slash of the global id, or the whole string if there is no
     * slash.
     */
    private static String bare(ID gid) {
        String id = gid.toString();
        return id.substring(id.lastIndexOf('/') + 1);
    }
}
