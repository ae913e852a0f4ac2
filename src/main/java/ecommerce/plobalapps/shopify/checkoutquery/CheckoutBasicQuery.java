/*
 * Defines the Storefront checkout selection set without shipping rates. define adds the scalar
 * checkout fields and hands each nested object to a static helper that fills its sub-selection.
 * Line items go through edges and node, then down to variant, product and image. Every money field
 * asks only for the amount, except discount allocations, which add the currency code. The class
 * holds no state, so one instance can serve any number of checkout queries.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import com.shopify.buy3.Storefront;

public final class CheckoutBasicQuery implements Storefront.CheckoutQueryDefinition {
    @Override
    public void define(Storefront.CheckoutQuery query) {
        // The selection covers the checkout URL and flags, line items, totals, the note and
        // attributes, gift cards, tax, the linked order, shipping discounts and the shipping
        // address. It requests no shipping rates or shipping line.
        query
                .webUrl()
                .ready()
                .requiresShipping()
                .currencyCode()
                .email()
                .lineItems(CheckoutBasicQuery::applyLineItemsLimit, CheckoutBasicQuery::addLineItemEdges)
                .totalPriceV2(CheckoutBasicQuery::addTotalPriceFields)
                .paymentDueV2(CheckoutBasicQuery::addPaymentDueFields)
                .note()
                .customAttributes(CheckoutBasicQuery::addNoteAttributeFields)
                .appliedGiftCards(CheckoutBasicQuery::addGiftCardFields)
                .totalTaxV2(CheckoutBasicQuery::addTotalTaxFields)
                .taxesIncluded()
                .taxExempt()
                .order(CheckoutBasicQuery::addOrderFields)
                .subtotalPriceV2(CheckoutBasicQuery::addSubtotalPriceFields)
                .shippingDiscountAllocations(CheckoutBasicQuery::addShippingDiscountAllocationFields)
                .customAttributes(CheckoutBasicQuery::addCheckoutAttributeFields)
                .shippingAddress(CheckoutBasicQuery::addAddressFields)
        ;
    }

    /**
     * Caps the line item connection at its first 250 entries, so items past that are not returned
     * by this query.
     */
    private static void applyLineItemsLimit(Storefront.CheckoutQuery.LineItemsArguments args) {
        args
                .first(250);
    }

    private static void addLineItemEdges(Storefront.CheckoutLineItemConnectionQuery query) {
        query
                .edges(CheckoutBasicQuery::addLineItemNode)
        ;
    }

    private static void addLineItemNode(Storefront.CheckoutLineItemEdgeQuery query) {
        query
                .node(CheckoutBasicQuery::addLineItemFields);
    }

    /**
     * For each line item: its attributes, variant details, quantity, title, and how discounts were
     * split onto it.
     */
    private static void addLineItemFields(Storefront.CheckoutLineItemQuery query) {
        query
                .customAttributes(CheckoutBasicQuery::addLineItemAttributeFields)
                .variant(CheckoutBasicQuery::addVariantImageFields)
                .quantity()
                .title()
                .discountAllocations(CheckoutBasicQuery::addLineItemDiscountAllocationFields);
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
     * Price amount, the product's type, the variant title and the image selection above.
     */
    private static void addVariantImageFields(Storefront.ProductVariantQuery query) {
        query
                .priceV2(CheckoutBasicQuery::addVariantPriceFields)
                .product(CheckoutBasicQuery::addProductTypeField)
                .title()
                .image(CheckoutBasicQuery::addImageFields);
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
     * Each allocation pairs the amount taken off this line with the discount application that
     * caused it.
     */
    private static void addLineItemDiscountAllocationFields(Storefront.DiscountAllocationQuery query) {
        query
                .allocatedAmount(CheckoutBasicQuery::addAllocatedAmountFields)
                .discountApplication(CheckoutBasicQuery::addDiscountApplicationFields);
    }

    /**
     * Target type, selection and allocation method are fetched for every application. A title
     * comes back only for automatic and script discounts, through their inline fragments, and
     * other kinds get no title from this selection.
     */
    private static void addDiscountApplicationFields(Storefront.DiscountApplicationQuery query) {
        query
                .targetType()
                .targetSelection()
                .allocationMethod()
                .onAutomaticDiscountApplication(CheckoutBasicQuery::addAutoDiscountTitle)
                .onScriptDiscountApplication(CheckoutBasicQuery::addScriptDiscountTitle);

    }

    /**
     * Discount amounts carry their currency code, unlike the totals.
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
     * For each applied gift card: the amount used, the remaining balance and the card's last
     * characters.
     */
    private static void addGiftCardFields(Storefront.AppliedGiftCardQuery query) {
        query
                .amountUsedV2(CheckoutBasicQuery::addGiftCardUsedFields)
                .balanceV2(CheckoutBasicQuery::addGiftCardBalanceFields)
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
     * Processing time, order number, currency and name of the order linked to this checkout.
     */
    private static void addOrderFields(Storefront.OrderQuery query) {
        query
                .processedAt()
                .orderNumber()
                .currencyCode()
                .name();
    }

    private static void addSubtotalPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }
    /**
     * Shipping discounts carry the allocated amount with currency and the application's target and
     * method, but never a title.
     */
    private static void addShippingDiscountAllocationFields(Storefront.DiscountAllocationQuery query) {
        query
                .allocatedAmount(CheckoutBasicQuery::addMoneyFields)
                .discountApplication(CheckoutBasicQuery::addShippingDiscountApplicationFields);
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
    private static void addCheckoutAttributeFields(Storefront.AttributeQuery query) {
        query
               .key()
               .value();
    }

    /**
     * Address lines, city, province, country, zip, phone, names and company, with no address id.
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
}
