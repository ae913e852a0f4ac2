/*
 * Defines the Storefront checkout selection set that also covers shipping. Besides line items,
 * totals, gift cards, tax, the order and the address, it requests the available shipping rates and
 * the shipping line already chosen. Nested objects are filled by static helpers in the same way as
 * CheckoutBasicQuery. The order selection here adds financial and fulfillment status. No state is
 * kept between calls.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

public final class CheckoutFullQuery implements Storefront.CheckoutQueryDefinition {
    @Override
    public void define(Storefront.CheckoutQuery query) {
        // Available rates are selected through a new ShippingRatesQuery instance, and the chosen
        // shipping line through ShippingRateQuery, which asks for title, handle and price amount.
        query
                .webUrl()
                .ready()
                .note()
                .requiresShipping()
                .currencyCode()
                .email()
                .lineItems(CheckoutFullQuery::applyLineItemsLimit, CheckoutFullQuery::addLineItemEdges)
                .totalPriceV2(CheckoutFullQuery::addTotalPriceFields)
                .paymentDueV2(CheckoutFullQuery::addPaymentDueFields)
                .note()
                .customAttributes(CheckoutFullQuery::addNoteAttributeFields)
                .appliedGiftCards(CheckoutFullQuery::addGiftCardFields)
                .totalTaxV2(CheckoutFullQuery::addTotalTaxFields)
                .taxesIncluded()
                .taxExempt()
                .order(CheckoutFullQuery::addOrderFields)
                .subtotalPriceV2(CheckoutFullQuery::addSubtotalPriceFields)
                .shippingAddress(CheckoutFullQuery::addAddressFields)
                .customAttributes(CheckoutFullQuery::addCheckoutAttributeFields)
                .availableShippingRates(new ShippingRatesQuery())
                .shippingDiscountAllocations(CheckoutFullQuery::addShippingDiscountAllocationFields)
                .shippingLine(new ShippingRateQuery())
        ;
    }

    /**
     * Caps line items at the first 250, so later items are missing from this response.
     */
    private static void applyLineItemsLimit(Storefront.CheckoutQuery.LineItemsArguments args) {
        args
                .first(250);
    }

    private static void addLineItemEdges(Storefront.CheckoutLineItemConnectionQuery query) {
        query
                .edges(CheckoutFullQuery::addLineItemNode)
        ;
    }

    private static void addLineItemNode(Storefront.CheckoutLineItemEdgeQuery query) {
        query
                .node(CheckoutFullQuery::addLineItemFields);
    }

    /**
     * For each line item: attributes, variant, quantity, title and discount allocations.
     */
    private static void addLineItemFields(Storefront.CheckoutLineItemQuery query) {
        query
                .customAttributes(CheckoutFullQuery::addLineItemAttributeFields)
                .variant(CheckoutFullQuery::addVariantImageFields)
                .quantity()
                .title()
                .discountAllocations(CheckoutFullQuery::addLineItemDiscountAllocationFields);
    }

    private static void addLineItemAttributeFields(Storefront.AttributeQuery query) {
        query
                .key()
                .value();
    }

    /**
     * Image id and URL.
     */
    private static void addImageFields(Storefront.ImageQuery query) {
        query
                .id()
                .url()
                .url();
    }

    private static void addProductTypeField(Storefront.ProductQuery productQuery) {
        productQuery.productType();
    }

    /**
     * Price amount, product type, variant title and image for the line's variant.
     */
    private static void addVariantImageFields(Storefront.ProductVariantQuery query) {
        query
                .priceV2(CheckoutFullQuery::addVariantPriceFields)
                .product(CheckoutFullQuery::addProductTypeField)
                .title()
                .image(CheckoutFullQuery::addImageFields);
    }

    private static void addVariantPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addAutoDiscountTitle(Storefront.AutomaticDiscountApplicationQuery query) {
        query.title();
    }

    private static void addScriptDiscountTitle(Storefront.ScriptDiscountApplicationQuery query) {
        query.title();
    }

    /**
     * Pairs the amount taken off the line with the discount application behind it.
     */
    private static void addLineItemDiscountAllocationFields(Storefront.DiscountAllocationQuery query) {
        query
                .allocatedAmount(CheckoutFullQuery::addAllocatedAmountFields)
                .discountApplication(CheckoutFullQuery::addDiscountApplicationFields);
    }

    /**
     * A title is fetched only for automatic and script discounts through their inline fragments,
     * and other application kinds return only target type, selection and method.
     */
    private static void addDiscountApplicationFields(Storefront.DiscountApplicationQuery query) {
        query
                .targetType()
                .targetSelection()
                .allocationMethod()
                .onAutomaticDiscountApplication(CheckoutFullQuery::addAutoDiscountTitle)
                .onScriptDiscountApplication(CheckoutFullQuery::addScriptDiscountTitle);

    }

    /**
     * Allocated amounts include the currency code, while most totals in this file do not.
     */
    private static void addAllocatedAmountFields(Storefront.MoneyV2Query query) {
        query
                .amount()
                .currencyCode();
    }

    private static void addNoteAttributeFields(Storefront.AttributeQuery query) {
        query
                .key()
                .value();
    }

    private static void addPaymentDueFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addTotalPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    /**
     * Amount used, remaining balance and last characters of each applied gift card.
     */
    private static void addGiftCardFields(Storefront.AppliedGiftCardQuery query) {
        query
                .amountUsedV2(CheckoutFullQuery::addGiftCardUsedFields)
                .balanceV2(CheckoutFullQuery::addGiftCardBalanceFields)
                .lastCharacters();
    }

    private static void addGiftCardBalanceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addGiftCardUsedFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addTotalTaxFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    /**
     * Order number, name, currency and processing time, plus financial and fulfillment status.
     */
    private static void addOrderFields(Storefront.OrderQuery query) {
        query
                .processedAt()
                .orderNumber()
                .currencyCode()
                .name()
                .financialStatus()
                .fulfillmentStatus();
    }

    private static void addSubtotalPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    /**
     * The shipping address fields, with no address id.
     */
    private static void addAddressFields(Storefront.MailingAddressQuery query) {
        query
                .zip()
                .city()
                .province()
                .country()
                .phone()
                .firstName()
                .lastName()
                .company()
                .address1()
                .address2();
    }

    private static void addCheckoutAttributeFields(Storefront.AttributeQuery query) {
        query
                .key()
                .value();
    }

    /**
     * Shipping discounts get the allocated amount with currency and the target and method of their
     * application, with no title.
     */
    private static void addShippingDiscountAllocationFields(Storefront.DiscountAllocationQuery query) {
        query
                .allocatedAmount(CheckoutFullQuery::addMoneyFields)
                .discountApplication(CheckoutFullQuery::addShippingDiscountApplicationFields);
    }

    private static void addShippingDiscountApplicationFields(Storefront.DiscountApplicationQuery query) {
        query
                .targetType()
                .targetSelection()
                .allocationMethod();
    }

    private static void addMoneyFields(Storefront.MoneyV2Query query) {
        query
                .amount()
                .amount()
                .currencyCode();
    }
}
