/*
 * Builds the field selection for a Storefront checkout query. The library calls define, and define
 * names the top-level checkout fields. Each nested object is passed to a private static callback
 * that picks that object's own fields: line items, money values, custom attributes, gift cards,
 * the order and the discount allocations. Each callback only adds fields to the query object it is
 * given and returns nothing. Line items go down three levels (connection, edge, node) before their
 * fields are chosen. Most money objects ask only for amount, while both discount allocation
 * amounts also ask for currencyCode.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

/**
 * <p>Defines the checkout fields requested from the Storefront API.</p>
 * <p>
 * <P>Each definition method represents one level of the query, for example
 * the line items, their variants or the applied gift cards.</P>
 */
public final class CheckoutQueryBuilder
        implements Storefront.CheckoutQueryDefinition {

    @Override
    public void define(final Storefront.CheckoutQuery query) {
        // Only the fields named in this chain are requested, so the API returns only these. A
        // value the app reads from the checkout response must be added here or in one of the
        // callbacks below.
        query
                .webUrl()
                .ready()
                .requiresShipping()
                .currencyCode()
                .email()
                .lineItems(
                        CheckoutQueryBuilder::limitLineItems,
                        CheckoutQueryBuilder::selectLineItemEdges
                )
                .totalPriceV2(
                        CheckoutQueryBuilder::selectTotalPriceAmount
                )
                .paymentDueV2(
                        CheckoutQueryBuilder::selectPaymentDueAmount
                )
                .note()
                .customAttributes(
                        CheckoutQueryBuilder::selectAttributeFieldsCopy
                )
                .appliedGiftCards(
                        CheckoutQueryBuilder::selectAppliedGiftCardFields
                )
                .totalTaxV2(
                        CheckoutQueryBuilder::selectTotalTaxAmount
                )
                .taxesIncluded()
                .taxExempt()
                .order(
                        CheckoutQueryBuilder::selectOrderFields
                )
                .shippingDiscountAllocations(CheckoutQueryBuilder::selectAllocationDetails)
                .subtotalPriceV2(CheckoutQueryBuilder::selectMoneyAmount);
    }

    /**
     * <h3>Checkout.lineItems (Pagination)</h3>
     * <p>Limits the results to the first 250 line items.</p>
     *
     * @param arguments {@link Storefront.CheckoutQuery.LineItemsArguments}
     */
    private static void limitLineItems(
            Storefront.CheckoutQuery.LineItemsArguments arguments
    ) {

        // No later page is ever requested, so a checkout with more than 250 line items comes back
        // with only the first 250 in this response.
        arguments.first(250);

    }

    /**
     * <h3>Checkout.lineItems.edges</h3>
     *
     * @param edges {@link Storefront.CheckoutLineItemConnectionQuery}
     * @see CheckoutQueryBuilder#limitLineItems
     */
    private static void selectLineItemEdges(Storefront.CheckoutLineItemConnectionQuery edges) {

        // Steps from the line item connection to its edges. Each edge is then handed to
        // selectLineItemNode.
        edges.edges(CheckoutQueryBuilder::selectLineItemNode);
    }

    /**
     * <h3>Checkout.lineItems.edges.node</h3>
     *
     * @param node {@link com.shopify.buy3.Storefront.CheckoutLineItemEdgeQuery}
     * @see CheckoutQueryBuilder#limitLineItems
     */
    private static void selectLineItemNode(Storefront.CheckoutLineItemEdgeQuery node) {
        // Steps from an edge to the line item itself, whose fields are chosen in
        // selectLineItemFields.
        node.node(CheckoutQueryBuilder::selectLineItemFields);
    }

    /**
     * <h3>Checkout.lineItems.edges.node.*</h3>
     * <p>List of fields requested for each line item</p>
     *
     * @param lineItemFields {@link com.shopify.buy3.Storefront.CheckoutLineItemQuery}
     * @see CheckoutQueryBuilder#limitLineItems
     */
    private static void selectLineItemFields(Storefront.CheckoutLineItemQuery lineItemFields) {
        // For each line item this asks for its custom attributes, variant, quantity, title and
        // discount allocations. The price comes from the variant, not from the line item.
        lineItemFields
                .customAttributes( //lineItem attributes : custom fields added
                        CheckoutQueryBuilder::selectAttributeFields
                )
                .variant(
                        //the variant holds the price, product type, title and image
                        CheckoutQueryBuilder::selectVariantFields
                )
                .quantity()
                .title()
                .discountAllocations(
                        CheckoutQueryBuilder::selectDiscountAllocationFields
                );
    }

    /**
     * <h3>Checkout.lineItems.edges.node.customAttributes.*</h3>
     *
     * @param attributeFields {@link com.shopify.buy3.Storefront.AttributeQuery}
     * @see CheckoutQueryBuilder#selectLineItemFields
     */
    private static void selectAttributeFields(Storefront.AttributeQuery attributeFields) {
        attributeFields
                .key()
                .value();
    }

    /**
     * <h3>Checkout.lineItems.edges.node.variant.image</h3>
     *
     * @param image {@link Storefront.ImageQuery}
     */
    private static void selectImageFields(Storefront.ImageQuery image) {
        // Asks the variant image for its id and URL.
        image.id().url().url();
    }

    /**
     * <h3>Checkout.lineItems.edges.node.variant.product</h3>
     * <p>The product fields section</p>
     *
     * @param product {@link Storefront.ProductQuery}
     * @see CheckoutQueryBuilder#selectVariantFields
     */
    private static void selectProductFields(Storefront.ProductQuery product) {
        // Only the product type is read from the product.
        product.productType();
    }

    /**
     * <h3>Checkout.lineItems.edges.node.variant</h3>
     *
     * @param variantFields {@link Storefront.ProductVariantQuery}
     * @see CheckoutQueryBuilder#selectLineItemFields
     */
    private static void selectVariantFields(Storefront.ProductVariantQuery variantFields) {
        // Asks for the variant's price amount, product type, title and image.
        variantFields
                .priceV2(
                        CheckoutQueryBuilder::selectVariantPrice
                )
                .product(
                        CheckoutQueryBuilder::selectProductFields
                )
                .title()
                .image(
                        CheckoutQueryBuilder::selectImageFields
                );
    }

    private static void selectVariantPrice(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }

    /**
     * Reached only through the inline fragment in selectDiscountApplicationFields, so a title is
     * returned only for script discount applications.
     */
    private static void selectScriptDiscountTitle(Storefront.ScriptDiscountApplicationQuery scriptDiscountApplicationQuery) {
        scriptDiscountApplicationQuery.title();
    }

    private static void selectDiscountAllocationFields(Storefront.DiscountAllocationQuery discountAllocationQuery) {
        discountAllocationQuery.allocatedAmount(CheckoutQueryBuilder::selectAllocatedAmount)
                .discountApplication(CheckoutQueryBuilder::selectDiscountApplicationFields);
    }

    private static void selectDiscountApplicationFields(Storefront.DiscountApplicationQuery discountApplicationQuery) {
        // targetType, targetSelection and allocationMethod are asked of every discount
        // application. The title is added through onScriptDiscountApplication, so other kinds of
        // application come back without one.
        discountApplicationQuery.targetType().targetSelection().allocationMethod().onScriptDiscountApplication(CheckoutQueryBuilder::selectScriptDiscountTitle);
    }

    private static void selectAllocatedAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount().currencyCode();
    }

    /**
     * Picks the key and value of each checkout-level custom attribute, the same pair that
     * selectAttributeFields picks for line-item attributes.
     */
    private static void selectAttributeFieldsCopy(Storefront.AttributeQuery attributeQuery) {
        attributeQuery.key().value();
    }

    private static void selectPaymentDueAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }

    private static void selectTotalPriceAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }

    private static void selectAppliedGiftCardFields(Storefront.AppliedGiftCardQuery appliedGiftCardQuery) {
        // For each applied gift card this asks for the amount used, the remaining balance and the
        // last characters of the code.
        appliedGiftCardQuery.amountUsedV2(CheckoutQueryBuilder::selectAmountUsedAmount).balanceV2(CheckoutQueryBuilder::selectBalanceAmount).lastCharacters();
    }

    private static void selectBalanceAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }

    private static void selectAmountUsedAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }

    private static void selectTotalTaxAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }

    /**
     * Requested through define's order callback: when processed, the order number and the
     * currency.
     */
    private static void selectOrderFields(Storefront.OrderQuery orderQuery) {
       orderQuery
                .processedAt()
                .orderNumber()
                .currencyCode();

    }

   /**
    * Shipping discount allocations get their amount with currency plus the target and allocation
    * method. Unlike line-item allocations, they do not ask for a script discount title.
    */
   private static void selectAllocationDetails(Storefront.DiscountAllocationQuery discountAllocationQuery){
       discountAllocationQuery
                .allocatedAmount(CheckoutQueryBuilder::selectMoneyAmountCurrency)
                .discountApplication(CheckoutQueryBuilder::selectApplicationMethod);
   }

    private static void selectApplicationMethod(Storefront.DiscountApplicationQuery applicationQuery) {
        applicationQuery.targetType().targetSelection().allocationMethod();
    }

    private static void selectMoneyAmountCurrency(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount().amount().currencyCode();
    }

    /**
     * Used for the checkout's subtotal, which asks for the amount only.
     */
    private static void selectMoneyAmount(Storefront.MoneyV2Query moneyV2Query) {
        moneyV2Query.amount();
    }
}
