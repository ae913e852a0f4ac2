/*
 * Looks up the cart's variants by id in one nodes query and builds a ProductModel per distinct
 * product, listing only that product's variants that are for sale. Each asked-for variant found in
 * that list gets its stock count, with quantityCheck set. The work is deferred in a Single; the
 * caller picks the threads.
 */
package ecommerce.plobalapps.shopify.api.queries.products;

import android.content.Context;
import android.text.TextUtils;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.checkoutquery.ProductVariantsQuery;
import ecommerce.plobalapps.shopify.common.IDutility;
import io.reactivex.Single;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.Variant;

/**
 * The products of the cart's variants as the store has them now: each product once, with the
 * variants that can be bought; the asked-for variants carry their stock.
 */
public class CartVariantsQuery {
    private final GraphClient client;

    public CartVariantsQuery(GraphClient client, Context context) {
        this.client = client;
    }

    /** variantIds: bare variant ids, comma separated. */
    public Single<ArrayList<ProductModel>> fetchVariants(String variantIds) {
        // Nothing runs until subscription, and it runs on the subscriber's thread because no
        // scheduler is set here.
        return Single.fromCallable(() -> {
            List<ID> ids = new ArrayList<>();
            // A null string counts as empty, and blank pieces are skipped: "12,,34 " splits to
            // "12", "" and "34 ", giving the ids 12 and 34 after trimming.
            for (String id : TextUtils.split(variantIds == null ? "" : variantIds, ",")) {
                if (!id.trim().isEmpty()) ids.add(new ID(IDutility.getEndPointwithID("gid://shopify/ProductVariant/", id.trim())));
            }
            LinkedHashMap<String, ProductModel> products = new LinkedHashMap<>();
            // With no usable ids it returns an empty list without a network call.
            if (ids.isEmpty()) return new ArrayList<>(products.values());
            // For each variant it asks for the sale flag, the stock and its product, with the
            // product fields that ProductVariantsQuery("true") defines plus productType.
            GraphResponse<Storefront.QueryRoot> response = client.queryGraph(Storefront.query(q -> q.nodes(ids,
                    n -> n.onProductVariant(v -> v.availableForSale().quantityAvailable()
                            .product(p -> new ProductVariantsQuery("true").define(p.productType())))))).execute();
            // Only the first GraphQL error's message is kept; the exception fails the Single.
            if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
            for (Storefront.Node node : response.data().getNodes()) {
                // Ids the store does not know come back as null or as other node types, and they
                // add nothing.
                if (!(node instanceof Storefront.ProductVariant)) continue;
                Storefront.ProductVariant asked = (Storefront.ProductVariant) node;
                // Products are keyed by global id, so two asked variants of one product share a
                // single ProductModel. LinkedHashMap keeps the products in the order they are
                // first seen.
                ProductModel product = products.get(asked.getProduct().getId().toString());
                if (product == null) {
                    product = toProduct(asked.getProduct());
                    products.put(asked.getProduct().getId().toString(), product);
                }
                // Matching compares bare ids against the list toProduct built. An asked variant
                // that is not for sale, or whose quantityAvailable is null, therefore never gets
                // quantityCheck set.
                for (Variant variant : product.getVariantList()) {
                    if (variant.getVariants_Id().equals(bare(asked.getId())) && asked.getQuantityAvailable() != null) {
                        variant.setQuantityCheck(true);
                        variant.setQuantity(asked.getQuantityAvailable());
                    }
                }
            }
            return new ArrayList<>(products.values());
        });
    }

    /**
     * Keeps only variants whose availableForSale is true; a null flag counts as false. The price
     * is parsed from the store's decimal string, e.g. "19.90" gives 19.9f. A malformed amount
     * throws NumberFormatException, which fails the whole Single.
     */
    private static ProductModel toProduct(Storefront.Product node) {
        ProductModel product = new ProductModel();
        product.setProduct_id(bare(node.getId()));
        product.setTitle(node.getTitle());
        ArrayList<Variant> variants = new ArrayList<>();
        for (Storefront.ProductVariantEdge edge : node.getVariants().getEdges()) {
            Storefront.ProductVariant source = edge.getNode();
            if (!Boolean.TRUE.equals(source.getAvailableForSale())) continue;
            Variant variant = new Variant();
            variant.setVariants_Id(bare(source.getId()));
            variant.setTitle(source.getTitle());
            variant.setPrice(Float.parseFloat(source.getPriceV2().getAmount()));
            variants.add(variant);
        }
        product.setVariantList(variants);
        return product;
    }

    private static String bare(ID gid) {
        String id = gid.toString();
        return id.substring(id.lastIndexOf('/') + 1);
    }
}
