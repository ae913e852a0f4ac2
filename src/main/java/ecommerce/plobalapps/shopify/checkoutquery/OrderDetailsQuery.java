/*
 * Defines the Storefront selection set for one order. It covers the order's status fields, its
 * total with currency, its URLs, up to 250 successful fulfillments with tracking and fulfilled
 * items, and up to 250 line items. The caller supplies, through the constructor, the image
 * selection used for each line item's variant. The helpers that need it are therefore instance
 * methods, and the rest are static. Fulfillment line items use a smaller line item selection that
 * holds only the two totals and the variant title.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

public final class OrderDetailsQuery implements Storefront.OrderQueryDefinition {
    /**
     * Set once by the constructor and applied to the image of every line item's variant.
     */
    private Storefront.ImageQueryDefinition imageDefinition;
    public OrderDetailsQuery(Storefront.ImageQueryDefinition definition) {
        imageDefinition = definition;
    }

    @Override
    public void define(Storefront.OrderQuery query) {
        query
                .orderNumber()
                .name()
                .customerUrl()
                .financialStatus()
                .fulfillmentStatus()
                .statusUrl()
                .totalPriceV2(OrderDetailsQuery::addTotalPriceFields)
                .processedAt()
                .email()
                .successfulFulfillments(OrderDetailsQuery::applySuccessfulFulfillmentsLimit,OrderDetailsQuery::addFulfillmentFields)
                .lineItems(OrderDetailsQuery::applyLineItemsLimit,this::addOrderLineItemEdges)
        ;
    }
    /**
     * Every money value in this file except the variant price carries both amount and currency
     * code.
     */
    private static void addTotalPriceFields(Storefront.MoneyV2Query query) {
        query
                .amount()
                .currencyCode();
    }
    private static void addFulfillmentLineItemEdges(Storefront.FulfillmentLineItemConnectionQuery query) {
        query
                .edges(OrderDetailsQuery::addFulfillmentLineItemNode)
        ;
    }
    private static void addFulfillmentLineItemNode(Storefront.FulfillmentLineItemEdgeQuery query) {
        query
                .node(OrderDetailsQuery::addFulfillmentLineItemFields);
    }
    /**
     * The quantity fulfilled and the order line it belongs to.
     */
    private static void addFulfillmentLineItemFields(Storefront.FulfillmentLineItemQuery query) {
        query
                .quantity()
                .lineItem(OrderDetailsQuery::addOrderLineItemFields);
    }
    private static void applyFulfillmentLineItemsLimit(Storefront.FulfillmentQuery.FulfillmentLineItemsArguments args) {
        args
                .first(250);
    }

    /**
     * For each fulfillment: tracking URLs, the tracking company, and its first 250 fulfilled line
     * items.
     */
    private static void addFulfillmentFields(Storefront.FulfillmentQuery query) {
        query
                .trackingInfo(OrderDetailsQuery::addTrackingInfoFields)
                .trackingCompany()
                .fulfillmentLineItems(OrderDetailsQuery::applyFulfillmentLineItemsLimit, OrderDetailsQuery::addFulfillmentLineItemEdges);
    }
    private static void addTrackingInfoFields(Storefront.FulfillmentTrackingInfoQuery query) {
        query.url();
    }
    /**
     * Caps fulfillments at the first 250.
     */
    private static void applySuccessfulFulfillmentsLimit(Storefront.OrderQuery.SuccessfulFulfillmentsArguments args) {
        args
                .first(250);
    }

    private static void addOrderLineItemFields(Storefront.OrderLineItemQuery query) {
        query
                .discountedTotalPrice(OrderDetailsQuery::addDiscountedTotalPriceFields)
                .originalTotalPrice(OrderDetailsQuery::addOriginalTotalPriceFields)
                .variant(OrderDetailsQuery::addOrderVariantFields);
    }

    private static void addOrderVariantFields(Storefront.ProductVariantQuery query) {
        query.title();
    }

    private static void addOriginalTotalPriceFields(Storefront.MoneyV2Query query) {
        query
                .amount()
                .currencyCode();
    }

    private static void addDiscountedTotalPriceFields(Storefront.MoneyV2Query query) {
        query
                  .amount()
                .currencyCode();
    }

    /**
     * An instance method because the node selection below needs imageDefinition.
     */
    private void addOrderLineItemEdges(Storefront.OrderLineItemConnectionQuery query) {
        query
                .edges(this::addLineNode)
        ;
    }

    private void addLineNode(Storefront.OrderLineItemEdgeQuery query) {
        query
                .node(this::addOrderLineItemDetails);
    }

    /**
     * Title, quantity, original and discounted totals with currency, and the variant, which
     * carries the caller's image selection.
     */
    private void addOrderLineItemDetails(Storefront.OrderLineItemQuery query) {
        query
                .title()
                .quantity()
                .originalTotalPrice(OrderDetailsQuery::addOriginalPriceFields)
               .discountedTotalPrice(OrderDetailsQuery::addDiscountedPriceFields)
                .variant(this::addVariantFields);
    }

    /**
     * Caps order line items at the first 250.
     */
    private static void applyLineItemsLimit(Storefront.OrderQuery.LineItemsArguments args) {
        args
                .first(250);
    }
    private static void addDiscountedPriceFields(Storefront.MoneyV2Query query) {
        query
                .amount()
                .currencyCode();
    }
    private static void addOriginalPriceFields(Storefront.MoneyV2Query query) {
        query
                .amount()
                .currencyCode();
    }
    private static void addMoneyFields(Storefront.MoneyV2Query query) {
        query
                .amount();
    }
    private static void addProductTitleFields(Storefront.ProductQuery productQuery) {
        productQuery.title();
    }
    /**
     * Image through the caller's definition, price amount only, variant title and product title.
     */
    private void addVariantFields(Storefront.ProductVariantQuery query) {
        query
                .image(imageDefinition)
                .priceV2(OrderDetailsQuery::addMoneyFields)
                .title()
                .product(OrderDetailsQuery::addProductTitleFields);
    }
}
