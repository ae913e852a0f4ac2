/*
 * Builds the cart selection set that the Shopify Buy SDK turns into a Storefront GraphQL query.
 * define first adds the cart-wide fields: discount codes, buyer identity, checkout URL, estimated
 * cost and attributes. It then reads a JSON setting from the app's shared preferences to choose
 * which line selection to attach. Each helper receives a nested query builder and adds fields to
 * it, so the chain of calls mirrors the response tree: lines, edges, node, merchandise, variant,
 * product. Both line branches fetch the same variant, quantity, attribute and discount data, and
 * only the subscription branch also asks for the selling plan allocation.
 */
package ecommerce.plobalapps.shopify.checkoutquery;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.shopify.buy3.Storefront;

import org.json.JSONObject;

import ecommerce.plobalapps.shopify.R2;
import privaza.android.baselib.utils.AppLogger;

public final class CartSubscriptionQuery implements Storefront.CartQueryDefinition {

    /**
     * Used only inside define to reach preferences and string resources, so it must still be
     * usable whenever the query is built.
     */
    private Context context;

    public CartSubscriptionQuery(Context context) {
        this.context = context;
    }


    @Override
    public void define(Storefront.CartQuery cartQuery) {
        cartQuery.discountCodes(query -> addDiscountCodeFields(query))
      .buyerIdentity(query -> addBuyerIdentityFields(query))
      .checkoutUrl()
      .estimatedCost(query -> addEstimatedCostFields(query))
      .attributes(query -> addCartAttributeFields(query));
        // The preferences file is named after the package, and the key is the resource prefix
        // followed by "subscription". The setting is read again on every define call, so a changed
        // value takes effect the next time a cart query is built.
        String packageName = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        String subscriptionKey = context.getString(R2.Keys.preferenceKeyPrefix) + "subscription";
        // A missing key gives the empty default, which skips parsing entirely and keeps the flag
        // false.
        String jsonStr = prefs.getString(subscriptionKey,"");
        boolean isSubscriptionEnabled = false;
        if(!TextUtils.isEmpty(jsonStr)){
            // For example {"show":true} turns the subscription selection on, while {"show":false},
            // {} without "show", or text that is not a JSON object all leave the flag false.
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if(jsonObject.has("show")){
                    isSubscriptionEnabled = jsonObject.getBoolean("show");
                }
            }catch (Exception ex){
                // unreadable settings leave subscriptions disabled
            }
        }
        // Lines are attached last, once the flag is settled, because exactly one of the two line
        // selections is added to the cart.
        addLines(cartQuery,isSubscriptionEnabled);
    }

    private static void addDiscountCodeFields(Storefront.CartDiscountCodeQuery query) {
        query
            .applicable()
            .code();
    }


    /**
     * Customer id, email and names plus the buyer's country code.
     */
    private static void addBuyerIdentityFields(Storefront.CartBuyerIdentityQuery query) {
        query
                .customer(query1 -> addCustomerFields(query1))
            .countryCode();
    }

    private static void addCustomerFields(Storefront.CustomerQuery query) {
        query
                .id()
            .email()
            .firstName()
            .lastName();
    }

    /**
     * All four totals ask only for the amount, so these cost values carry no currency code in the
     * response.
     */
    private static void addEstimatedCostFields(Storefront.CartEstimatedCostQuery query) {
        query
      .subtotalAmount(query1 -> addSubtotalFields(query1))
      .totalTaxAmount(query1 -> addTaxFields(query1))
      .totalAmount(query1 -> addTotalFields(query1))
     .totalDutyAmount(query1 -> addTotalDutyFields(query1));
    }
    private static void addSubtotalFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addTaxFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addTotalFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addTotalDutyFields(Storefront.MoneyV2Query query) {
        query
               .amount();
    }

    private static void addCartAttributeFields(Storefront.AttributeQuery query) {
        query
                .key()
                .value();
    }

    /**
     * Logs the flag under the tag "isSubscriptionEnabled" and then picks a branch. Both branches
     * cap the line connection at its first 250 entries, so a cart with 300 lines returns only the
     * first 250 in this response.
     */
    private void addLines(Storefront.CartQuery query,boolean isSubscriptionEnabled) {
        AppLogger.d("isSubscriptionEnabled",""+isSubscriptionEnabled);
        if(isSubscriptionEnabled) {
            query.lines(args ->  applySubscriptionLinesLimit(args)
                    ,query1 -> addSubscriptionLineEdges(query1));
        }else{
            query.lines(args -> applyLinesLimit(args),lineItems -> addLineEdges(lineItems));
        }

    }

    private static void applySubscriptionLinesLimit(Storefront.CartQuery.LinesArguments args){
        args
                .first(250);
    }

    /**
     * Each cart line is reached through edges and then node, as in any Storefront connection.
     */
    private static void addSubscriptionLineEdges(Storefront.CartLineConnectionQuery query){
        query
                .edges(argsEdge -> addSubscriptionLineNode(argsEdge));
    }

    private static void addSubscriptionLineNode(Storefront.CartLineEdgeQuery  query) {
        query
                .node(query1 -> addSubscriptionLineFields(query1));
    }

    /**
     * Fetches the same merchandise, quantity, attribute and discount fields as the plain branch,
     * plus sellingPlanAllocation, which the plain branch never requests.
     */
    private static void addSubscriptionLineFields(Storefront.CartLineQuery query) {
        query
                .merchandise(query1 -> addSubscriptionMerchandise(query1))
                .quantity(  )
                .attributes(query2 -> addLineAttributeFields(query2))
                .discountAllocations(query2 -> addSubscriptionDiscountFields(query2))
                .sellingPlanAllocation(query2 -> addSellingPlanAllocationFields(query2));

    }

    /**
     * onProductVariant is an inline fragment, so these fields are filled only when the merchandise
     * is a product variant.
     */
    private static void addSubscriptionMerchandise(Storefront.MerchandiseQuery query) {
        query
                .onProductVariant(query1 -> addSubscriptionVariantFields(query1));
    }

    private static void addSubscriptionProductFields(Storefront.ProductQuery query){
        query
                .productType().title();
    }

    /**
     * Title, sale and stock flags, the price amount, and the product's type and title.
     */
    private static void addSubscriptionVariantFields(Storefront.ProductVariantQuery query) {
        query
                .title()
                .availableForSale()
                .currentlyNotInStock()
                .priceV2(query1 -> addVariantPriceFields(query1)).product(query1 -> addSubscriptionProductFields(query1));
    }
    private static void addVariantPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addLineAttributeFields(Storefront.AttributeQuery query) {
        query.key().value();
    }

    private static void addSubscriptionAutoDiscountFields(Storefront.CartAutomaticDiscountAllocationQuery query) {
        query.discountedAmount(query1 -> addAutoDiscountAmountFields(query1)).title();
    }

    /**
     * Every allocation gets its discounted amount, but the title is fetched only when the
     * allocation is an automatic discount, through the inline fragment.
     */
    private static void addSubscriptionDiscountFields(Storefront.CartDiscountAllocationQuery query) {
        query
                .discountedAmount(query1 -> addDiscountAmountFields(query1))
                .onCartAutomaticDiscountAllocation(query2 -> addSubscriptionAutoDiscountFields(query2));
    }

    private static void addAutoDiscountAmountFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addDiscountAmountFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    /**
     * Requests both the adjusted prices applied to this line and the plan that produced them.
     */
    private static void addSellingPlanAllocationFields(Storefront.SellingPlanAllocationQuery query) {
        query
                .priceAdjustments(query1 -> addPriceAdjustmentFields(query1))
                .sellingPlan(query1 -> addSellingPlanFields(query1));
    }

    /**
     * Three amount-only prices: the adjusted price, the price per delivery and the compare-at
     * price.
     */
    private static void addPriceAdjustmentFields(Storefront.SellingPlanAllocationPriceAdjustmentQuery query) {
        query
                .price(query1 -> addPriceFields(query1))
                .perDeliveryPrice(query1 -> addPerDeliveryPriceFields(query1))
                .compareAtPrice(query1 -> addCompareAtPriceFields(query1));
    }

    private static void addPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addPerDeliveryPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addCompareAtPriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addSellingPlanOptionFields(Storefront.SellingPlanOptionQuery query) {
        query.value().name();
    }

    /**
     * Id and name identify the plan, options give name and value pairs, and priceAdjustments
     * describe how the plan changes the price.
     */
    private static void addSellingPlanFields(Storefront.SellingPlanQuery query) {
        query
                .name()
                .id()
                .options(query1 -> addSellingPlanOptionFields(query1))
                .priceAdjustments(query1 -> addSellingPlanAdjustmentFields(query1));
    }

    private static void addSellingPlanAdjustmentFields(Storefront.SellingPlanPriceAdjustmentQuery query) {
        query.adjustmentValue(query1 -> addAdjustmentValueFields(query1));
    }

    /**
     * The adjustment value is a union, so each inline fragment is filled only when the value has
     * that type: a percentage, a fixed price, or a fixed amount. The other two stay empty.
     */
    private static void addAdjustmentValueFields(Storefront.SellingPlanPriceAdjustmentValueQuery query) {
        query
                .onSellingPlanPercentagePriceAdjustment(query1 -> addPercentageAdjustmentFields(query1))
                .onSellingPlanFixedPriceAdjustment(query1 -> addFixedAdjustmentFields(query1))
                .onSellingPlanFixedAmountPriceAdjustment(query1 -> addFixedAmountAdjustmentFields(query1));
    }

    private static void addPercentageAdjustmentFields(Storefront.SellingPlanPercentagePriceAdjustmentQuery query) {
        query.adjustmentPercentage();
    }

    private static void addFixedAdjustmentFields(Storefront.SellingPlanFixedPriceAdjustmentQuery query) {
        query.price(query1 -> addFixedAdjustmentPriceFields(query1));
    }

    private static void addFixedAdjustmentPriceFields(Storefront.MoneyV2Query query) {
        query.amount().amount();
    }

    private static void addFixedAmountAdjustmentFields(Storefront.SellingPlanFixedAmountPriceAdjustmentQuery query) {
        query.adjustmentAmount(query1 -> addFixedAmountFields(query1));
    }

    /**
     * Unlike the other money selections in this file, this one also asks for the currency code.
     */
    private static void addFixedAmountFields(Storefront.MoneyV2Query query) {
        query.amount().currencyCode();
    }
    /**
     * Same 250-line cap as the subscription branch.
     */
    private static void applyLinesLimit(Storefront.CartQuery.LinesArguments args){
        args
                .first(250);
    }

    private static void addLineEdges(Storefront.CartLineConnectionQuery query){
        query
                .edges(query1 -> addLineNode(query1));
    }

    private static void addLineNode(Storefront.CartLineEdgeQuery query) {
        query
                .node(query1 -> addLineFields(query1))  ;
    }

    /**
     * No selling plan data is requested here, so subscription details are absent from the response
     * whenever the flag is off.
     */
    private static void addLineFields(Storefront.CartLineQuery query) {
        query
                .merchandise(query1 -> addMerchandise(query1))
                .quantity(  )
                .attributes(query2 -> addLineItemAttributeFields(query2))
                .discountAllocations(query2 -> addDiscountAllocationFields(query2));

    }

    private static void addMerchandise(Storefront.MerchandiseQuery query) {
        query
                .onProductVariant(query1 -> addVariantFields(query1));
    }

    private static void addProductFields(Storefront.ProductQuery query){
        query
                .productType().title();
    }

    private static void addVariantFields(Storefront.ProductVariantQuery query) {
        query
                .title()
                .availableForSale()
                .currentlyNotInStock()
                .priceV2(query1 -> addBasePriceFields(query1)).product(query1 -> addProductFields(query1));
    }
    private static void addBasePriceFields(Storefront.MoneyV2Query query) {
        query.amount();
    }
    private static void addLineItemAttributeFields(Storefront.AttributeQuery query) {
        query
                .key()
                .value();
    }

    private static void addAutoDiscountFields(Storefront.CartAutomaticDiscountAllocationQuery query) {
        query
                .title()
                .discountedAmount(query1 -> addMoneyFields(query1));
    }
    /**
     * Same shape as the subscription branch: an amount for every allocation, and a title only for
     * automatic ones.
     */
    private static void addDiscountAllocationFields(Storefront.CartDiscountAllocationQuery query) {
        query
                .discountedAmount(query1 -> addLineDiscountAmountFields(query1))
                .onCartAutomaticDiscountAllocation(query2 -> addAutoDiscountFields(query2));
    }

    private static void addMoneyFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

    private static void addLineDiscountAmountFields(Storefront.MoneyV2Query query) {
        query.amount();
    }

}
