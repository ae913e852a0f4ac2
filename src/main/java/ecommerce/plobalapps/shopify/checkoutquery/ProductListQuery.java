/*
 * Builds a lighter product selection for product lists, filling the Storefront product query
 * builder that the SDK passes to define. Like the detail query, it reads a subscription flag from
 * shared preferences, picks between variants with selling-plan allocations and plain variants, and
 * adds metafields when keys were given. It leaves out description, dates and media and fetches a
 * single gallery image. The caller caps plain variants through variantLimit, while the
 * selling-plan branch always asks for 250. Instance methods exist where the image definition or
 * variantLimit is needed; the rest are static builder callbacks.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import android.content.Context;
import android.text.TextUtils;

import com.shopify.buy3.Storefront;

import java.util.ArrayList;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.R2;

public class ProductListQuery implements Storefront.ProductQueryDefinition {

    /**
     * Used only for the single gallery image node; no variant in this class selects an image.
     */
    private Storefront.ImageQueryDefinition imageDefinition;
    /**
     * Page size for plain variants only, passed unchanged to first(); for example, 3 returns at
     * most three variants per product, and the selling-plan branch ignores it.
     */
    private int variantLimit;
    /**
     * Only null or empty versus non-empty matters; a non-empty list adds metafields in define.
     */
    private ArrayList<String> metafieldKeys;
    /**
     * Dereferenced in define for shared preferences and the key prefix resource, so it must not be
     * null when the query is built.
     */
    private Context context;
    public ProductListQuery(
            Storefront.ImageQueryDefinition imageDefinition,
            int variantLimit, ArrayList<String> metafieldKeys,
            Context context) {
        this.imageDefinition = imageDefinition;
        this.variantLimit = variantLimit;
        this.metafieldKeys = metafieldKeys;
        this.context = context;
    }

    @Override
    public void define(Storefront.ProductQuery query) {
        // Starts false, so a missing, empty or malformed preference gives the plain variants
        // capped by variantLimit.
        boolean showSubscription = false;

        String subscriptionString = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(context.getString(R2.Keys.preferenceKeyPrefix)+"subscription", "");
        if (!TextUtils.isEmpty(subscriptionString)) {
            try {
                // A value such as {"show":true} turns on the selling-plan selection; a parse
                // failure or an unreadable "show" is caught and leaves the flag false.
                JSONObject jsonObject = new JSONObject(subscriptionString);
                if (jsonObject.has("show")) {
                    showSubscription = jsonObject.getBoolean("show");
                }
            } catch (Exception e) {
            }
        }
        // Fixed list fields: collections are capped at 250 and gallery images at 1, and there is
        // no description, media or date field.
        query
                .title()
                .collections(ProductListQuery::limitCollections, ProductListQuery::collectionConnectionFields)
                .tags()
                .featuredImage(ProductListQuery::imageFields)
                .images(ProductListQuery::limitImages, this::imageConnectionFields)
                .options(ProductListQuery::optionFields)
                .availableForSale()
                .vendor()
                .handle()
                .onlineStoreUrl()
                .requiresSellingPlan();

        // Here the flag is the first argument, unlike the detail query's version of this method.
        applySubscriptionVariants(showSubscription, query);

        // Metafields are requested only when at least one key was supplied.
        if (metafieldKeys != null && metafieldKeys.size() > 0) {
            query.metafields(ProductListQuery::limitMetafields, ProductListQuery::metafieldConnectionFields);
        }
    }

    private static void collectionConnectionFields(Storefront.CollectionConnectionQuery root) {
        root.edges(ProductListQuery::collectionEdgeFields);
    }

    private static void collectionEdgeFields(Storefront.CollectionEdgeQuery root) {
        root.node(ProductListQuery::collectionFields);
    }

    private static void collectionFields(Storefront.CollectionQuery root) {
        root.title();
    }

    private static void limitCollections(Storefront.ProductQuery.CollectionsArguments args) {
        args.first(250);
    }

    private static void imageFields(Storefront.ImageQuery root) {
        root
                .id()
                .url();
    }

    private void imageConnectionFields(Storefront.ImageConnectionQuery root) {
        root.edges(this::imageEdgeFields);
    }

    /**
     * Only the first gallery image is fetched, so images holds at most one entry; the featured
     * image is selected separately.
     */
    private static void limitImages(Storefront.ProductQuery.ImagesArguments args) {
        args.first(1);
    }

    private void imageEdgeFields(Storefront.ImageEdgeQuery root) {
        root.node(this.imageDefinition);
    }

    private static void optionFields(Storefront.ProductOptionQuery root) {
        root
                .name()
                .values();
    }

    private static void metafieldConnectionFields(Storefront.MetafieldConnectionQuery root) {
        root.edges(ProductListQuery::metafieldEdgeFields);
    }

    private static void metafieldEdgeFields(Storefront.MetafieldEdgeQuery root) {
        root.node(ProductListQuery::metafieldFields);
    }

    private static void metafieldFields(Storefront.MetafieldQuery root) {
        root
                .key()
                .value()
                .namespace();
    }

    private static void limitMetafields(Storefront.ProductQuery.MetafieldsArguments args) {
        args.first(250);
    }

    /**
     * When the flag is true, the product also selects up to 250 selling-plan groups and up to 250
     * variants with allocations. Otherwise, variants use this::limitVariants, which is why this
     * method is not static.
     */
    private void applySubscriptionVariants(boolean showSubscription, Storefront.ProductQuery root) {
        if (showSubscription) {
            root.sellingPlanGroups(ProductListQuery::limitSellingPlanGroups,
                            ProductListQuery::sellingPlanGroupConnectionFields)
                    .variants(ProductListQuery::limitVariantsWithPlans, ProductListQuery::variantConnectionWithPlans);
        } else {
            root
                    .variants(this::limitVariants, ProductListQuery::variantConnectionFields);
        }
    }

    private static void limitSellingPlanGroups(Storefront.ProductQuery.SellingPlanGroupsArguments args) {
        args.first(250);
    }

    private static void sellingPlanGroupConnectionFields(Storefront.SellingPlanGroupConnectionQuery root) {
        root.edges(ProductListQuery::sellingPlanGroupEdgeFields);
    }

    private static void sellingPlanGroupEdgeFields(Storefront.SellingPlanGroupEdgeQuery root) {
        root.node(ProductListQuery::sellingPlanGroupFields);
    }

    private static void sellingPlanGroupOptionFields(Storefront.SellingPlanGroupOptionQuery root) {
        root
                .name()
                .values();
    }

    /**
     * Each group returns its name, its option names and values, and up to 250 selling plans.
     */
    private static void sellingPlanGroupFields(Storefront.SellingPlanGroupQuery root) {
        root
                .name()
                .options(ProductListQuery::sellingPlanGroupOptionFields)
                .sellingPlans(ProductListQuery::limitSellingPlans, ProductListQuery::sellingPlanConnectionFields);
    }

    private static void limitSellingPlans(Storefront.SellingPlanGroupQuery.SellingPlansArguments args) {
        args.first(250);
    }

    /**
     * Two edge definitions are attached to the same connection: sellingPlanSummaryFields selects
     * id and name, and sellingPlanFields selects id, options and price adjustments.
     */
    private static void sellingPlanConnectionFields(Storefront.SellingPlanConnectionQuery root) {
        root
                .edges(ProductListQuery::sellingPlanEdgeNodeFields)
                .edges(ProductListQuery::sellingPlanEdgeFields);
    }

    private static void sellingPlanEdgeFields(Storefront.SellingPlanEdgeQuery root) {
        root.node(ProductListQuery::sellingPlanFields);
    }

    private static void sellingPlanEdgeNodeFields(Storefront.SellingPlanEdgeQuery root) {
        root.node(ProductListQuery::sellingPlanSummaryFields);
    }

    private static void sellingPlanOptionFields(Storefront.SellingPlanOptionQuery root) {
        root
                .name()
                .value();
    }

    private static void sellingPlanFields(Storefront.SellingPlanQuery root) {
        root
                .id()
                .options(ProductListQuery::sellingPlanOptionFields)
                .priceAdjustments(ProductListQuery::priceAdjustmentFields);
    }

    private static void sellingPlanSummaryFields(Storefront.SellingPlanQuery root) {
        root
                .id()
                .name();
    }

    private static void priceAdjustmentFields(Storefront.SellingPlanPriceAdjustmentQuery root) {
        root.adjustmentValue(ProductListQuery::priceAdjustmentValueFields);
    }

    /**
     * The adjustment value is a union, so an inline fragment is added for each concrete type:
     * fixed amount off, fixed price and percentage.
     */
    private static void priceAdjustmentValueFields(Storefront.SellingPlanPriceAdjustmentValueQuery root) {
        root
                .onSellingPlanFixedAmountPriceAdjustment(ProductListQuery::fixedAmountAdjustmentFields)
                .onSellingPlanFixedPriceAdjustment(ProductListQuery::fixedPriceAdjustmentFields)
                .onSellingPlanPercentagePriceAdjustment(Storefront.SellingPlanPercentagePriceAdjustmentQuery::adjustmentPercentage);
    }

    private static void fixedAmountAdjustmentFields(Storefront.SellingPlanFixedAmountPriceAdjustmentQuery root) {
        root.adjustmentAmount(ProductListQuery::adjustmentMoneyFields);
    }

    private static void adjustmentMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void fixedPriceAdjustmentFields(Storefront.SellingPlanFixedPriceAdjustmentQuery root) {
        root.price(ProductListQuery::fixedPriceMoneyFields);
    }

    private static void fixedPriceMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void limitVariantsWithPlans(Storefront.ProductQuery.VariantsArguments args) {
        args.first(250);
    }

    private static void variantConnectionWithPlans(Storefront.ProductVariantConnectionQuery root) {
        root.edges(ProductListQuery::variantEdgeWithPlans);
    }

    private static void variantEdgeWithPlans(Storefront.ProductVariantEdgeQuery root) {
        root.node(ProductListQuery::variantFieldsWithPlans);
    }

    /**
     * Subscription variant fields: title, availability, options, amount-only prices and up to 250
     * selling-plan allocations. Unlike the detail query, no sku, weight or image is requested.
     */
    private static void variantFieldsWithPlans(Storefront.ProductVariantQuery root) {
        root
                .title()
                .availableForSale()
                .availableForSale()
                .selectedOptions(ProductListQuery::selectedOptionFieldsWithPlans)
                .priceV2(Storefront.MoneyV2Query::amount)
                .compareAtPriceV2(Storefront.MoneyV2Query::amount)
                .compareAtPriceV2(ProductListQuery::compareAtAmountFields)
                .sellingPlanAllocations(ProductListQuery::limitSellingPlanAllocations, ProductListQuery::sellingPlanAllocationConnectionFields);
    }

    private static void selectedOptionFieldsWithPlans(Storefront.SelectedOptionQuery root) {
        root
                .name()
                .value();
    }

    private static void compareAtAmountFields(Storefront.MoneyV2Query root) {
        root.amount();
    }

    private static void limitSellingPlanAllocations(Storefront.ProductVariantQuery.SellingPlanAllocationsArguments args) {
        args.first(250);
    }

    private static void sellingPlanAllocationConnectionFields(Storefront.SellingPlanAllocationConnectionQuery root) {
        root.edges(ProductListQuery::sellingPlanAllocationEdgeFields);
    }

    private static void sellingPlanAllocationEdgeFields(Storefront.SellingPlanAllocationEdgeQuery root) {
        root.node(ProductListQuery::sellingPlanAllocationFields);
    }

    /**
     * Each allocation gives the selling plan's id, name and options, and the variant's prices
     * under it.
     */
    private static void sellingPlanAllocationFields(Storefront.SellingPlanAllocationQuery root) {
        root
                .sellingPlan(ProductListQuery::sellingPlanIdFields)
                .priceAdjustments(ProductListQuery::allocationPriceFields);
    }

    private static void allocationOptionFields(Storefront.SellingPlanOptionQuery root) {
        root
                .name()
                .value();
    }

    private static void sellingPlanIdFields(Storefront.SellingPlanQuery root) {
        root
                .id()
                .name()
                .options(ProductListQuery::allocationOptionFields);
    }

    /**
     * Price, compare-at, per-delivery and unit price, each with amount and currency code.
     */
    private static void allocationPriceFields(Storefront.SellingPlanAllocationPriceAdjustmentQuery root) {
        root
                .price(ProductListQuery::priceMoneyFields)
                .compareAtPrice(ProductListQuery::compareAtMoneyFields)
                .perDeliveryPrice(ProductListQuery::perDeliveryMoneyFields)
                .unitPrice(ProductListQuery::unitMoneyFields);
    }

    private static void priceMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void compareAtMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void perDeliveryMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void unitMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    /**
     * An instance method because the page size comes from the constructor's variantLimit; a value
     * of 5 yields first(5).
     */
    private void limitVariants(Storefront.ProductQuery.VariantsArguments args) {
        args.first(this.variantLimit);
    }

    private static void variantConnectionFields(Storefront.ProductVariantConnectionQuery root) {
        root.edges(ProductListQuery::variantEdgeFields);
    }

    private static void variantEdgeFields(Storefront.ProductVariantEdgeQuery root) {
        root.node(ProductListQuery::variantFields);
    }

    /**
     * Plain list variant fields: title, availability, selected options and amount-only prices,
     * with no currency code.
     */
    private static void variantFields(Storefront.ProductVariantQuery root) {
        root
                .title()
                .availableForSale()
                .selectedOptions(ProductListQuery::selectedOptionNameFields)
                .priceV2(ProductListQuery::amountFields)
                .compareAtPriceV2(ProductListQuery::amountOnlyFields);
    }

    private static void selectedOptionNameFields(Storefront.SelectedOptionQuery root) {
        root
                .name()
                .value();
    }

    private static void amountFields(Storefront.MoneyV2Query root) {
        root.amount();
    }

    private static void amountOnlyFields(Storefront.MoneyV2Query root) {
        root.amount();
    }

}
