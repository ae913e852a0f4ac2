/*
 * Builds the product field selection for a single-product screen by filling the Storefront product
 * query builder that the SDK passes to define. define first reads a subscription flag from shared
 * preferences and then adds the fixed product fields. It then lets applySubscriptionVariants
 * choose between variants with selling-plan data and plain variants, and finally adds metafields
 * when keys were supplied. Every other method is a callback that the builder invokes to fill one
 * nested level (arguments, connection, edge or node). The instance methods reuse the constructor's
 * image definition for gallery, media, video preview and variant images.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import android.content.Context;
import android.text.TextUtils;

import com.shopify.buy3.Storefront;

import java.util.ArrayList;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.R2;

public class ProductDetailQuery implements Storefront.ProductQueryDefinition {

    /**
     * Image selection handed unchanged to the builder for gallery image nodes, media images, both
     * kinds of video preview and variant images, so one definition shapes every image except the
     * featured one.
     */
    private Storefront.ImageQueryDefinition imageDefinition;
    /**
     * Only whether this list is null or empty is consulted; a list with at least one entry turns
     * on the metafield selection in define.
     */
    private ArrayList<String> metafieldKeys;
    /**
     * Dereferenced in define to reach shared preferences and a string resource, so it must not be
     * null by the time the query is built.
     */
    private Context context;
    public ProductDetailQuery(Storefront.ImageQueryDefinition imageDefinition,
                              ArrayList<String> metafieldKeys, Context context) {
        this.imageDefinition = imageDefinition;
        this.metafieldKeys = metafieldKeys;
        this.context = context;
    }

    @Override
    public void define(Storefront.ProductQuery query) {
        // Starts false so that a missing, empty or unreadable preference leads to the plain
        // variant selection.
        boolean showSubscription = false;

        // The preference file is named after the app package, and the key is a resource prefix
        // followed by "subscription"; a missing key returns the empty-string default, which the
        // check below skips.
        String subscriptionString = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(context.getString(R2.Keys.preferenceKeyPrefix) + "subscription", "");
        if (!TextUtils.isEmpty(subscriptionString)) {
            try {
                // Expects a JSON object such as {"show":true}, which sets showSubscription to
                // true; invalid JSON, or a "show" value that cannot be read as a boolean, throws
                // and is swallowed below, leaving the flag false.
                JSONObject jsonObject = new JSONObject(subscriptionString);
                if (jsonObject.has("show")) {
                    showSubscription = jsonObject.getBoolean("show");
                }
            } catch (Exception ignored) {
            }
        }

        // Each call adds one field or nested selection; collections, images and media are each
        // capped at their first 250 entries by their limit callbacks.
        query
                .title()
                .descriptionHtml()
                .collections(ProductDetailQuery::limitCollections, ProductDetailQuery::collectionConnectionFields)
                .tags()
                .featuredImage(ProductDetailQuery::imageFields)
                .images(ProductDetailQuery::limitImages, this::imageConnectionFields)
                .options(ProductDetailQuery::optionFields)
                .createdAt()
                .publishedAt()
                .availableForSale()
                .vendor()
                .handle()
                .onlineStoreUrl()
                .updatedAt()
                .requiresSellingPlan()
                .media(ProductDetailQuery::limitMedia, this::mediaConnectionFields);

        // Variants are added after the fixed fields; the flag decides whether product-level
        // selling-plan groups are requested and whether each variant carries selling-plan
        // allocations.
        applySubscriptionVariants(query, showSubscription);

        // Metafields are requested only when at least one key was supplied; null and empty lists
        // both skip them.
        if (metafieldKeys != null && metafieldKeys.size() > 0) {
            query.metafields(ProductDetailQuery::limitMetafields, ProductDetailQuery::metafieldConnectionFields);
        }
    }

    /**
     * Collections nest as connection, edges, node; the three callbacks below each fill one level,
     * and only the collection title is selected.
     */
    private static void collectionConnectionFields(Storefront.CollectionConnectionQuery root) {
        root.edges(ProductDetailQuery::collectionEdgeFields);
    }

    private static void collectionEdgeFields(Storefront.CollectionEdgeQuery root) {
        root.node(ProductDetailQuery::collectionFields);
    }

    private static void collectionFields(Storefront.CollectionQuery root) {
        root.title();
    }

    /**
     * The same first(250) cap is used for every paginated connection in this class except none;
     * entries past 250 are not returned by this query.
     */
    private static void limitCollections(Storefront.ProductQuery.CollectionsArguments args) {
        args.first(250);
    }

    /**
     * The featured image gets only id and url, unlike gallery images, which use the caller's image
     * definition.
     */
    private static void imageFields(Storefront.ImageQuery root) {
        root
                .id()
                .url();
    }

    /**
     * An instance method because each gallery image node needs the image definition held by this
     * object.
     */
    private void imageConnectionFields(Storefront.ImageConnectionQuery root) {
        root.edges(this::imageEdgeFields);
    }

    private static void limitImages(Storefront.ProductQuery.ImagesArguments args) {
        args.first(250);
    }

    private void imageEdgeFields(Storefront.ImageEdgeQuery root) {
        root.node(this.imageDefinition);
    }

    private static void optionFields(Storefront.ProductOptionQuery root) {
        root
                .name()
                .values();
    }

    /**
     * External videos return their origin URL, host and a preview image shaped by the shared image
     * definition.
     */
    private void externalVideoFields(Storefront.ExternalVideoQuery root) {
        root
                .originUrl()
                .host()
                .previewImage(imageDefinition);
    }

    /**
     * Media nest as connection, edges, node; the node is split by concrete media type in
     * mediaFields.
     */
    private void mediaConnectionFields(Storefront.MediaConnectionQuery root) {
        root.edges(this::mediaEdgeFields);
    }

    private void mediaEdgeFields(Storefront.MediaEdgeQuery root) {
        root.node(this::mediaFields);
    }

    private void mediaImageFields(Storefront.MediaImageQuery root) {
        root.image(this.imageDefinition);
    }

    //Creates a node fragment of three different media types: Image, ExternalVideo and Video.
    private void mediaFields(Storefront.MediaQuery root) {
        root
                .onMediaImage(this::mediaImageFields)
                .onExternalVideo(this::externalVideoFields)
                .onVideo(this::videoFields);
    }

    private static void limitMedia(Storefront.ProductQuery.MediaArguments args) {
        args.first(250);
    }

    //Creates a video node fragment containing a preview image and a sources array with the required data.
    private void videoFields(Storefront.VideoQuery root) {
        root
                .sources(ProductDetailQuery::videoSourceFields)
                .previewImage(this.imageDefinition);
    }

    //Creates a source node fragment. Contains the URL to the video source and the video format.
    private static void videoSourceFields(Storefront.VideoSourceQuery root) {
        root
                .url()
                .format();
    }

    /**
     * Each metafield returns key, value and namespace; the chain is used only when define found
     * metafield keys.
     */
    private static void metafieldConnectionFields(Storefront.MetafieldConnectionQuery root) {
        root.edges(ProductDetailQuery::metafieldEdgeFields);
    }

    private static void metafieldEdgeFields(Storefront.MetafieldEdgeQuery root) {
        root.node(ProductDetailQuery::metafieldFields);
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
     * Called from define with the preference flag. When true, up to 250 selling-plan groups are
     * selected on the product and up to 250 variants include their plan allocations. When false,
     * up to 250 variants are selected with no selling-plan data.
     */
    private void applySubscriptionVariants(Storefront.ProductQuery query, boolean showSubscription) {
        if (showSubscription) {
            query.sellingPlanGroups(ProductDetailQuery::limitSellingPlanGroups,
                            ProductDetailQuery::sellingPlanGroupConnectionFields)
                    .variants(ProductDetailQuery::limitVariantsWithPlans, this::variantConnectionWithPlans);
        } else {
            query.variants(ProductDetailQuery::limitVariants, this::variantConnectionFields);
        }
    }

    private static void limitSellingPlanGroups(Storefront.ProductQuery.SellingPlanGroupsArguments args) {
        args.first(250);
    }

    private static void sellingPlanGroupConnectionFields(Storefront.SellingPlanGroupConnectionQuery root) {
        root.edges(ProductDetailQuery::sellingPlanGroupEdgeFields);
    }

    private static void sellingPlanGroupEdgeFields(Storefront.SellingPlanGroupEdgeQuery root) {
        root.node(ProductDetailQuery::sellingPlanGroupFields);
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
                .options(ProductDetailQuery::sellingPlanGroupOptionFields)
                .sellingPlans(ProductDetailQuery::limitSellingPlans, ProductDetailQuery::sellingPlanConnectionFields);
    }

    private static void limitSellingPlans(Storefront.SellingPlanGroupQuery.SellingPlansArguments args) {
        args.first(250);
    }

    /**
     * Two edge definitions are attached to the same connection: one selects id and name through
     * sellingPlanSummaryFields, the other id, options and price adjustments through
     * sellingPlanFields.
     */
    private static void sellingPlanConnectionFields(Storefront.SellingPlanConnectionQuery root) {
        root
                .edges(ProductDetailQuery::sellingPlanEdgeNodeFields)
                .edges(ProductDetailQuery::sellingPlanEdgeFields);
    }

    private static void sellingPlanEdgeFields(Storefront.SellingPlanEdgeQuery root) {
        root.node(ProductDetailQuery::sellingPlanFields);
    }

    private static void sellingPlanEdgeNodeFields(Storefront.SellingPlanEdgeQuery root) {
        root.node(ProductDetailQuery::sellingPlanSummaryFields);
    }

    private static void sellingPlanOptionFields(Storefront.SellingPlanOptionQuery root) {
        root
                .name()
                .value();
    }

    /**
     * Selects the plan id, the plan's option name and value pairs, and its price adjustments.
     */
    private static void sellingPlanFields(Storefront.SellingPlanQuery root) {
        root
                .id()
                .options(ProductDetailQuery::sellingPlanOptionFields)
                .priceAdjustments(ProductDetailQuery::priceAdjustmentFields);
    }

    private static void sellingPlanSummaryFields(Storefront.SellingPlanQuery root) {
        root
                .id()
                .name();
    }

    private static void priceAdjustmentFields(Storefront.SellingPlanPriceAdjustmentQuery root) {
        root.adjustmentValue(ProductDetailQuery::priceAdjustmentValueFields);
    }

    /**
     * The adjustment value is a union, so one inline fragment per concrete type is added: fixed
     * amount off, fixed price, or percentage. Only the fragment matching the returned type is
     * filled in the response.
     */
    private static void priceAdjustmentValueFields(Storefront.SellingPlanPriceAdjustmentValueQuery root) {
        root
                .onSellingPlanFixedAmountPriceAdjustment(ProductDetailQuery::fixedAmountAdjustmentFields)
                .onSellingPlanFixedPriceAdjustment(ProductDetailQuery::fixedPriceAdjustmentFields)
                .onSellingPlanPercentagePriceAdjustment(Storefront.SellingPlanPercentagePriceAdjustmentQuery::adjustmentPercentage);
    }

    private static void fixedAmountAdjustmentFields(Storefront.SellingPlanFixedAmountPriceAdjustmentQuery root) {
        root.adjustmentAmount(ProductDetailQuery::adjustmentMoneyFields);
    }

    private static void adjustmentMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void fixedPriceAdjustmentFields(Storefront.SellingPlanFixedPriceAdjustmentQuery root) {
        root.price(ProductDetailQuery::fixedPriceMoneyFields);
    }

    private static void fixedPriceMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void limitVariantsWithPlans(Storefront.ProductQuery.VariantsArguments args) {
        args.first(250);
    }

    private void variantConnectionWithPlans(Storefront.ProductVariantConnectionQuery root) {
        root.edges(this::variantEdgeWithPlans);
    }

    private void variantEdgeWithPlans(Storefront.ProductVariantEdgeQuery root) {
        root.node(this::variantFieldsWithPlans);
    }

    /**
     * The same base fields as variantFields plus up to 250 selling-plan allocations, so both
     * branches of applySubscriptionVariants return the same core variant data.
     */
    private void variantFieldsWithPlans(Storefront.ProductVariantQuery root) {
        root
                .title()
                .availableForSale()
                .selectedOptions(ProductDetailQuery::selectedOptionFields)
                .priceV2(Storefront.MoneyV2Query::amount)
                .compareAtPriceV2(Storefront.MoneyV2Query::amount)
                .sku()
                .weight()
                .weightUnit()
                .image(this.imageDefinition)
                .sellingPlanAllocations(ProductDetailQuery::limitSellingPlanAllocations, ProductDetailQuery::sellingPlanAllocationConnectionFields);
    }

    private static void selectedOptionFields(Storefront.SelectedOptionQuery root) {
        root
                .name()
                .value();
    }

    private static void limitSellingPlanAllocations(Storefront.ProductVariantQuery.SellingPlanAllocationsArguments args) {
        args.first(250);
    }

    private static void sellingPlanAllocationConnectionFields(Storefront.SellingPlanAllocationConnectionQuery root) {
        root.edges(ProductDetailQuery::sellingPlanAllocationEdgeFields);
    }

    private static void sellingPlanAllocationEdgeFields(Storefront.SellingPlanAllocationEdgeQuery root) {
        root.node(ProductDetailQuery::sellingPlanAllocationFields);
    }

    /**
     * Each allocation ties the variant to one selling plan (id, name, options) and gives the
     * variant's prices under that plan.
     */
    private static void sellingPlanAllocationFields(Storefront.SellingPlanAllocationQuery root) {
        root
                .sellingPlan(ProductDetailQuery::sellingPlanIdFields)
                .priceAdjustments(ProductDetailQuery::allocationPriceFields);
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
                .options(ProductDetailQuery::allocationOptionFields);
    }

    /**
     * Four money values per allocation: price, compare-at price, per-delivery price and unit
     * price, each with amount and currency code.
     */
    private static void allocationPriceFields(Storefront.SellingPlanAllocationPriceAdjustmentQuery root) {
        root
                .price(ProductDetailQuery::priceMoneyFields)
                .compareAtPrice(ProductDetailQuery::compareAtMoneyFields)
                .perDeliveryPrice(ProductDetailQuery::perDeliveryMoneyFields)
                .unitPrice(ProductDetailQuery::unitMoneyFields);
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

    private static void unitMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void perDeliveryMoneyFields(Storefront.MoneyV2Query root) {
        root
                .amount()
                .currencyCode();
    }

    private static void limitVariants(Storefront.ProductQuery.VariantsArguments args) {
        args.first(250);
    }

    private void variantConnectionFields(Storefront.ProductVariantConnectionQuery root) {
        root.edges(this::variantEdgeFields);
    }

    private void variantEdgeFields(Storefront.ProductVariantEdgeQuery root) {
        root.node(this::variantFields);
    }

    /**
     * Variant fields used when subscriptions are off; both prices select only the amount, without
     * a currency code.
     */
    private void variantFields(Storefront.ProductVariantQuery root) {
        root
                .title()
                .availableForSale()
                .selectedOptions(ProductDetailQuery::selectedOptionNameFields)
                .priceV2(Storefront.MoneyV2Query::amount)
                .compareAtPriceV2(Storefront.MoneyV2Query::amount)
                .sku()
                .weight()
                .weightUnit()
                .image(this.imageDefinition);
    }

    private static void selectedOptionNameFields(Storefront.SelectedOptionQuery root) {
        root
                .name()
                .value();
    }

}
