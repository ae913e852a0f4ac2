/*
 * Builds a small product selection whose shape is chosen by constructor. The String constructor
 * with "true" in any letter case requests the title, availability and up to 250 variants with
 * options and amount-only prices. Otherwise define asks for the title alone when titleOnly is set,
 * or for the title plus up to 250 metafields.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

public class ProductVariantsQuery implements Storefront.ProductQueryDefinition {
    /**
     * Defaults to the empty string, so the boolean constructor leaves it set and the comparison in
     * define reads false.
     */
    private String variantsFlag = "";
    /**
     * Read only when variantsFlag is not "true"; the String constructor leaves it false, so new
     * ProductVariantsQuery("false") gets the title plus metafields.
     */
    private boolean titleOnly;
    public ProductVariantsQuery(String variantsFlag) {
        this.variantsFlag = variantsFlag;
    }

    public ProductVariantsQuery(boolean titleOnly) {
        this.titleOnly = titleOnly;
    }

    @Override
    public void define(Storefront.ProductQuery query) {
        // The comparison ignores case, so "TRUE" and "True" also select variants.
        if(this.variantsFlag.equalsIgnoreCase("true")) {
            query
                    .title()
                    .availableForSale()
                    .variants(ProductVariantsQuery::limitVariants, ProductVariantsQuery::variantConnectionFields);
        } else {
            if(titleOnly)
                query.title();
            else query.title()
                    .metafields(ProductVariantsQuery::limitMetafields, ProductVariantsQuery::metafieldConnectionFields);
        }
    }

    private static void limitVariants(Storefront.ProductQuery.VariantsArguments args) {
        args.first(250);
    }

    private static void variantConnectionFields(Storefront.ProductVariantConnectionQuery root) {
        root.edges(ProductVariantsQuery::variantEdgeFields);
    }

    private static void variantEdgeFields(Storefront.ProductVariantEdgeQuery root) {
        root.node(ProductVariantsQuery::variantFields);
    }

    /**
     * Variant fields: title, availability, option name and value pairs, and amount-only prices.
     */
    private static void variantFields(Storefront.ProductVariantQuery root) {
        root
                .title()
                .availableForSale()
                .selectedOptions(ProductVariantsQuery::selectedOptionFields)
                .priceV2(Storefront.MoneyV2Query::amount)
                .compareAtPriceV2(Storefront.MoneyV2Query::amount);
    }

    private static void selectedOptionFields(Storefront.SelectedOptionQuery root) {
        root
                .name()
                .value();
    }

    private static void metafieldConnectionFields(Storefront.MetafieldConnectionQuery root) {
        root.edges(ProductVariantsQuery::metafieldEdgeFields);
    }

    private static void metafieldEdgeFields(Storefront.MetafieldEdgeQuery root) {
        root.node(ProductVariantsQuery::metafieldFields);
    }

    /**
     * Each metafield returns key, value and namespace, with at most 250 per product.
     */
    private static void metafieldFields(Storefront.MetafieldQuery root) {
        root
                .key()
                .value()
                .namespace();
    }

    private static void limitMetafields(Storefront.ProductQuery.MetafieldsArguments args) {
        args.first(250);
    }
}
