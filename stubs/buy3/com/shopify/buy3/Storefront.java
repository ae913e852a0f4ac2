// Stand-in for the unavailable Storefront Android SDK (buy3 12.0.0, Storefront API 2022-04): the
// query builders, input objects, enums and response types this project uses. Written from this
// project's callers and general GraphQL knowledge, not from the SDK's source.
package com.shopify.buy3;

import com.shopify.graphql.support.AbstractResponse;
import com.shopify.graphql.support.Arguments;
import com.shopify.graphql.support.ID;
import com.shopify.graphql.support.InputObject;
import com.shopify.graphql.support.Query;

import org.json.JSONObject;

import java.util.List;

/**
 * Query side: each XxxQuery appends fields to the operation text and returns itself; a field with
 * a sub-selection takes an XxxQueryDefinition. Opening an object type with an id selects {@code id}
 * first; opening an abstract type selects {@code __typename} first.
 * Response side: each response type reads its fields from the JSON answer.
 */
public final class Storefront {
    private Storefront() {}

    /** The query operation {@code {...}}. */
    public static QueryRootQuery query(QueryRootQueryDefinition definition) {
        StringBuilder builder = new StringBuilder("{");
        QueryRootQuery query = new QueryRootQuery(builder);
        definition.define(query);
        builder.append('}');
        return query;
    }

    /** The mutation operation {@code mutation{...}}. */
    public static MutationQuery mutation(MutationQueryDefinition definition) {
        StringBuilder builder = new StringBuilder("mutation{");
        MutationQuery query = new MutationQuery(builder);
        definition.define(query);
        builder.append('}');
        return query;
    }

    // ---------------------------------------------------------------- roots

    @FunctionalInterface public interface QueryRootQueryDefinition { void define(QueryRootQuery q); }

    public static class QueryRootQuery extends Query<QueryRootQuery> {
        QueryRootQuery(StringBuilder b) { super(b); }
        public QueryRootQuery cart(ID id, CartQueryDefinition d) { return select("cart", args("id", id), () -> d.define(new CartQuery(builder))); }
        public QueryRootQuery node(ID id, NodeQueryDefinition d) { return select("node", args("id", id), () -> d.define(new NodeQuery(builder))); }
        public QueryRootQuery nodes(List<ID> ids, NodeQueryDefinition d) { return select("nodes", args("ids", ids), () -> d.define(new NodeQuery(builder))); }
        public QueryRootQuery localization(LocalizationQueryDefinition d) { return select("localization", () -> d.define(new LocalizationQuery(builder))); }
        public QueryRootQuery customer(String customerAccessToken, CustomerQueryDefinition d) { return select("customer", args("customerAccessToken", customerAccessToken), () -> d.define(new CustomerQuery(builder))); }
        public QueryRootQuery productByHandle(String handle, ProductQueryDefinition d) { return select("productByHandle", args("handle", handle), () -> d.define(new ProductQuery(builder))); }
        public QueryRootQuery collectionByHandle(String handle, CollectionQueryDefinition d) { return select("collectionByHandle", args("handle", handle), () -> d.define(new CollectionQuery(builder))); }
        public QueryRootQuery shop(ShopQueryDefinition d) { return select("shop", () -> d.define(new ShopQuery(builder))); }
    }

    @FunctionalInterface public interface MutationQueryDefinition { void define(MutationQuery q); }

    public static class MutationQuery extends Query<MutationQuery> {
        MutationQuery(StringBuilder b) { super(b); }
        public MutationQuery cartCreate(CartCreateArgumentsDefinition a, CartCreatePayloadQueryDefinition d) {
            return select("cartCreate", () -> a.define(new CartCreateArguments(builder)), () -> d.define(new CartCreatePayloadQuery(builder)));
        }
        public MutationQuery cartLinesAdd(ID cartId, List<CartLineInput> lines, CartLinesAddPayloadQueryDefinition d) {
            return select("cartLinesAdd", args("cartId", cartId, "lines", lines), () -> d.define(new CartLinesAddPayloadQuery(builder)));
        }
        public MutationQuery cartLinesUpdate(ID cartId, List<CartLineUpdateInput> lines, CartLinesUpdatePayloadQueryDefinition d) {
            return select("cartLinesUpdate", args("cartId", cartId, "lines", lines), () -> d.define(new CartLinesUpdatePayloadQuery(builder)));
        }
        public MutationQuery cartLinesRemove(ID cartId, List<ID> lineIds, CartLinesRemovePayloadQueryDefinition d) {
            return select("cartLinesRemove", args("cartId", cartId, "lineIds", lineIds), () -> d.define(new CartLinesRemovePayloadQuery(builder)));
        }
        public MutationQuery cartBuyerIdentityUpdate(ID cartId, CartBuyerIdentityInput buyerIdentity, CartBuyerIdentityUpdatePayloadQueryDefinition d) {
            return select("cartBuyerIdentityUpdate", args("cartId", cartId, "buyerIdentity", buyerIdentity), () -> d.define(new CartBuyerIdentityUpdatePayloadQuery(builder)));
        }

        public MutationQuery customerCreate(CustomerCreateInput input, CustomerCreatePayloadQueryDefinition d) {
            return select("customerCreate", args("input", input), () -> d.define(new CustomerCreatePayloadQuery(builder)));
        }
        public MutationQuery customerAccessTokenCreate(CustomerAccessTokenCreateInput input, CustomerAccessTokenCreatePayloadQueryDefinition d) {
            return select("customerAccessTokenCreate", args("input", input), () -> d.define(new CustomerAccessTokenCreatePayloadQuery(builder)));
        }
        public MutationQuery customerUpdate(String customerAccessToken, CustomerUpdateInput customer, CustomerUpdatePayloadQueryDefinition d) {
            return select("customerUpdate", args("customerAccessToken", customerAccessToken, "customer", customer), () -> d.define(new CustomerUpdatePayloadQuery(builder)));
        }

        public MutationQuery checkoutCreate(CheckoutCreateInput input, CheckoutCreatePayloadQueryDefinition d) { return select("checkoutCreate", args("input", input), () -> d.define(new CheckoutCreatePayloadQuery(builder))); }
        public MutationQuery checkoutLineItemsReplace(List<CheckoutLineItemInput> lineItems, ID checkoutId, CheckoutLineItemsReplacePayloadQueryDefinition d) { return select("checkoutLineItemsReplace", args("lineItems", lineItems, "checkoutId", checkoutId), () -> d.define(new CheckoutLineItemsReplacePayloadQuery(builder))); }
        public MutationQuery checkoutShippingAddressUpdateV2(MailingAddressInput shippingAddress, ID checkoutId, CheckoutShippingAddressUpdateV2PayloadQueryDefinition d) { return select("checkoutShippingAddressUpdateV2", args("shippingAddress", shippingAddress, "checkoutId", checkoutId), () -> d.define(new CheckoutShippingAddressUpdateV2PayloadQuery(builder))); }
        public MutationQuery checkoutShippingLineUpdate(ID checkoutId, String shippingRateHandle, CheckoutShippingLineUpdatePayloadQueryDefinition d) { return select("checkoutShippingLineUpdate", args("checkoutId", checkoutId, "shippingRateHandle", shippingRateHandle), () -> d.define(new CheckoutShippingLineUpdatePayloadQuery(builder))); }
        public MutationQuery checkoutDiscountCodeApplyV2(String discountCode, ID checkoutId, CheckoutDiscountCodeApplyV2PayloadQueryDefinition d) { return select("checkoutDiscountCodeApplyV2", args("discountCode", discountCode, "checkoutId", checkoutId), () -> d.define(new CheckoutDiscountCodeApplyV2PayloadQuery(builder))); }
        public MutationQuery checkoutDiscountCodeRemove(ID checkoutId, CheckoutDiscountCodeRemovePayloadQueryDefinition d) { return select("checkoutDiscountCodeRemove", args("checkoutId", checkoutId), () -> d.define(new CheckoutDiscountCodeRemovePayloadQuery(builder))); }
        public MutationQuery checkoutGiftCardsAppend(List<String> giftCardCodes, ID checkoutId, CheckoutGiftCardsAppendPayloadQueryDefinition d) { return select("checkoutGiftCardsAppend", args("giftCardCodes", giftCardCodes, "checkoutId", checkoutId), () -> d.define(new CheckoutGiftCardsAppendPayloadQuery(builder))); }
        public MutationQuery checkoutGiftCardRemoveV2(ID appliedGiftCardId, ID checkoutId, CheckoutGiftCardRemoveV2PayloadQueryDefinition d) { return select("checkoutGiftCardRemoveV2", args("appliedGiftCardId", appliedGiftCardId, "checkoutId", checkoutId), () -> d.define(new CheckoutGiftCardRemoveV2PayloadQuery(builder))); }
        public MutationQuery checkoutEmailUpdateV2(ID checkoutId, String email, CheckoutEmailUpdateV2PayloadQueryDefinition d) { return select("checkoutEmailUpdateV2", args("checkoutId", checkoutId, "email", email), () -> d.define(new CheckoutEmailUpdateV2PayloadQuery(builder))); }
        public MutationQuery checkoutAttributesUpdateV2(ID checkoutId, CheckoutAttributesUpdateV2Input input, CheckoutAttributesUpdateV2PayloadQueryDefinition d) { return select("checkoutAttributesUpdateV2", args("checkoutId", checkoutId, "input", input), () -> d.define(new CheckoutAttributesUpdateV2PayloadQuery(builder))); }
        public MutationQuery checkoutCompleteWithCreditCardV2(ID checkoutId, CreditCardPaymentInputV2 payment, CheckoutCompleteWithCreditCardV2PayloadQueryDefinition d) { return select("checkoutCompleteWithCreditCardV2", args("checkoutId", checkoutId, "payment", payment), () -> d.define(new CheckoutCompleteWithCreditCardV2PayloadQuery(builder))); }
        public MutationQuery checkoutCompleteFree(ID checkoutId, CheckoutCompleteFreePayloadQueryDefinition d) { return select("checkoutCompleteFree", args("checkoutId", checkoutId), () -> d.define(new CheckoutCompleteFreePayloadQuery(builder))); }

        @FunctionalInterface public interface CartCreateArgumentsDefinition { void define(CartCreateArguments a); }

        public static class CartCreateArguments extends Arguments {
            CartCreateArguments(StringBuilder b) { super(b); }
            public CartCreateArguments input(CartInput value) { add("input", value); return this; }
        }
    }

    @FunctionalInterface public interface NodeQueryDefinition { void define(NodeQuery q); }

    public static class NodeQuery extends Query<NodeQuery> {
        NodeQuery(StringBuilder b) { super(b); select("__typename"); }
        public NodeQuery onProductVariant(ProductVariantQueryDefinition d) { return on("ProductVariant", () -> d.define(new ProductVariantQuery(builder))); }
        public NodeQuery onProduct(ProductQueryDefinition d) { return on("Product", () -> d.define(new ProductQuery(builder))); }
        public NodeQuery onCollection(CollectionQueryDefinition d) { return on("Collection", () -> d.define(new CollectionQuery(builder))); }
        public NodeQuery onCheckout(CheckoutQueryDefinition d) { return on("Checkout", () -> d.define(new CheckoutQuery(builder))); }
        public NodeQuery onOrder(OrderQueryDefinition d) { return on("Order", () -> d.define(new OrderQuery(builder))); }
        public NodeQuery onPayment(PaymentQueryDefinition d) { return on("Payment", () -> d.define(new PaymentQuery(builder))); }
    }

    // ---------------------------------------------------------------- checkout mutation payloads

    /** The fields every checkout mutation payload has: the checkout and its user errors. */
    public abstract static class CheckoutPayloadQuery<T extends CheckoutPayloadQuery<T>> extends Query<T> {
        CheckoutPayloadQuery(StringBuilder b) { super(b); }
        public T checkout(CheckoutQueryDefinition d) { return select("checkout", () -> d.define(new CheckoutQuery(builder))); }
        public T checkoutUserErrors(CheckoutUserErrorQueryDefinition d) { return select("checkoutUserErrors", () -> d.define(new CheckoutUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CheckoutCreatePayloadQueryDefinition { void define(CheckoutCreatePayloadQuery q); }
    public static class CheckoutCreatePayloadQuery extends CheckoutPayloadQuery<CheckoutCreatePayloadQuery> { CheckoutCreatePayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutLineItemsReplacePayloadQueryDefinition { void define(CheckoutLineItemsReplacePayloadQuery q); }
    public static class CheckoutLineItemsReplacePayloadQuery extends CheckoutPayloadQuery<CheckoutLineItemsReplacePayloadQuery> { CheckoutLineItemsReplacePayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutShippingAddressUpdateV2PayloadQueryDefinition { void define(CheckoutShippingAddressUpdateV2PayloadQuery q); }
    public static class CheckoutShippingAddressUpdateV2PayloadQuery extends CheckoutPayloadQuery<CheckoutShippingAddressUpdateV2PayloadQuery> { CheckoutShippingAddressUpdateV2PayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutShippingLineUpdatePayloadQueryDefinition { void define(CheckoutShippingLineUpdatePayloadQuery q); }
    public static class CheckoutShippingLineUpdatePayloadQuery extends CheckoutPayloadQuery<CheckoutShippingLineUpdatePayloadQuery> { CheckoutShippingLineUpdatePayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutDiscountCodeApplyV2PayloadQueryDefinition { void define(CheckoutDiscountCodeApplyV2PayloadQuery q); }
    public static class CheckoutDiscountCodeApplyV2PayloadQuery extends CheckoutPayloadQuery<CheckoutDiscountCodeApplyV2PayloadQuery> { CheckoutDiscountCodeApplyV2PayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutDiscountCodeRemovePayloadQueryDefinition { void define(CheckoutDiscountCodeRemovePayloadQuery q); }
    public static class CheckoutDiscountCodeRemovePayloadQuery extends CheckoutPayloadQuery<CheckoutDiscountCodeRemovePayloadQuery> { CheckoutDiscountCodeRemovePayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutGiftCardsAppendPayloadQueryDefinition { void define(CheckoutGiftCardsAppendPayloadQuery q); }
    public static class CheckoutGiftCardsAppendPayloadQuery extends CheckoutPayloadQuery<CheckoutGiftCardsAppendPayloadQuery> { CheckoutGiftCardsAppendPayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutGiftCardRemoveV2PayloadQueryDefinition { void define(CheckoutGiftCardRemoveV2PayloadQuery q); }
    public static class CheckoutGiftCardRemoveV2PayloadQuery extends CheckoutPayloadQuery<CheckoutGiftCardRemoveV2PayloadQuery> { CheckoutGiftCardRemoveV2PayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutEmailUpdateV2PayloadQueryDefinition { void define(CheckoutEmailUpdateV2PayloadQuery q); }
    public static class CheckoutEmailUpdateV2PayloadQuery extends CheckoutPayloadQuery<CheckoutEmailUpdateV2PayloadQuery> { CheckoutEmailUpdateV2PayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutAttributesUpdateV2PayloadQueryDefinition { void define(CheckoutAttributesUpdateV2PayloadQuery q); }
    public static class CheckoutAttributesUpdateV2PayloadQuery extends CheckoutPayloadQuery<CheckoutAttributesUpdateV2PayloadQuery> { CheckoutAttributesUpdateV2PayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutCompleteWithCreditCardV2PayloadQueryDefinition { void define(CheckoutCompleteWithCreditCardV2PayloadQuery q); }
    public static class CheckoutCompleteWithCreditCardV2PayloadQuery extends CheckoutPayloadQuery<CheckoutCompleteWithCreditCardV2PayloadQuery> {
        CheckoutCompleteWithCreditCardV2PayloadQuery(StringBuilder b) { super(b); }
        public CheckoutCompleteWithCreditCardV2PayloadQuery payment(PaymentQueryDefinition d) { return select("payment", () -> d.define(new PaymentQuery(builder))); }
    }

    @FunctionalInterface public interface CheckoutCompleteFreePayloadQueryDefinition { void define(CheckoutCompleteFreePayloadQuery q); }
    public static class CheckoutCompleteFreePayloadQuery extends CheckoutPayloadQuery<CheckoutCompleteFreePayloadQuery> { CheckoutCompleteFreePayloadQuery(StringBuilder b) { super(b); } }

    @FunctionalInterface public interface CheckoutUserErrorQueryDefinition { void define(CheckoutUserErrorQuery q); }

    public static class CheckoutUserErrorQuery extends Query<CheckoutUserErrorQuery> {
        CheckoutUserErrorQuery(StringBuilder b) { super(b); }
        public CheckoutUserErrorQuery field() { return select("field"); }
        public CheckoutUserErrorQuery message() { return select("message"); }
        public CheckoutUserErrorQuery code() { return select("code"); }
    }

    @FunctionalInterface public interface ShopQueryDefinition { void define(ShopQuery q); }

    public static class ShopQuery extends Query<ShopQuery> {
        ShopQuery(StringBuilder b) { super(b); }
        public ShopQuery name() { return select("name"); }
        public ShopQuery paymentSettings(PaymentSettingsQueryDefinition d) { return select("paymentSettings", () -> d.define(new PaymentSettingsQuery(builder))); }
    }

    @FunctionalInterface public interface PaymentSettingsQueryDefinition { void define(PaymentSettingsQuery q); }

    public static class PaymentSettingsQuery extends Query<PaymentSettingsQuery> {
        PaymentSettingsQuery(StringBuilder b) { super(b); }
        public PaymentSettingsQuery cardVaultUrl() { return select("cardVaultUrl"); }
        public PaymentSettingsQuery currencyCode() { return select("currencyCode"); }
    }

    @FunctionalInterface public interface DiscountApplicationConnectionQueryDefinition { void define(DiscountApplicationConnectionQuery q); }

    public static class DiscountApplicationConnectionQuery extends Query<DiscountApplicationConnectionQuery> {
        DiscountApplicationConnectionQuery(StringBuilder b) { super(b); }
        public DiscountApplicationConnectionQuery edges(DiscountApplicationEdgeQueryDefinition d) { return select("edges", () -> d.define(new DiscountApplicationEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface DiscountApplicationEdgeQueryDefinition { void define(DiscountApplicationEdgeQuery q); }

    public static class DiscountApplicationEdgeQuery extends Query<DiscountApplicationEdgeQuery> {
        DiscountApplicationEdgeQuery(StringBuilder b) { super(b); }
        public DiscountApplicationEdgeQuery node(DiscountApplicationQueryDefinition d) { return select("node", () -> d.define(new DiscountApplicationQuery(builder))); }
    }

    @FunctionalInterface public interface DiscountCodeApplicationQueryDefinition { void define(DiscountCodeApplicationQuery q); }

    public static class DiscountCodeApplicationQuery extends Query<DiscountCodeApplicationQuery> {
        DiscountCodeApplicationQuery(StringBuilder b) { super(b); }
        public DiscountCodeApplicationQuery code() { return select("code"); }
        public DiscountCodeApplicationQuery applicable() { return select("applicable"); }
    }

    // ---------------------------------------------------------------- cart mutation payloads

    @FunctionalInterface public interface CartCreatePayloadQueryDefinition { void define(CartCreatePayloadQuery q); }

    public static class CartCreatePayloadQuery extends Query<CartCreatePayloadQuery> {
        CartCreatePayloadQuery(StringBuilder b) { super(b); }
        public CartCreatePayloadQuery cart(CartQueryDefinition d) { return select("cart", () -> d.define(new CartQuery(builder))); }
        public CartCreatePayloadQuery userErrors(CartUserErrorQueryDefinition d) { return select("userErrors", () -> d.define(new CartUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CartLinesAddPayloadQueryDefinition { void define(CartLinesAddPayloadQuery q); }

    public static class CartLinesAddPayloadQuery extends Query<CartLinesAddPayloadQuery> {
        CartLinesAddPayloadQuery(StringBuilder b) { super(b); }
        public CartLinesAddPayloadQuery cart(CartQueryDefinition d) { return select("cart", () -> d.define(new CartQuery(builder))); }
        public CartLinesAddPayloadQuery userErrors(CartUserErrorQueryDefinition d) { return select("userErrors", () -> d.define(new CartUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CartLinesUpdatePayloadQueryDefinition { void define(CartLinesUpdatePayloadQuery q); }

    public static class CartLinesUpdatePayloadQuery extends Query<CartLinesUpdatePayloadQuery> {
        CartLinesUpdatePayloadQuery(StringBuilder b) { super(b); }
        public CartLinesUpdatePayloadQuery cart(CartQueryDefinition d) { return select("cart", () -> d.define(new CartQuery(builder))); }
        public CartLinesUpdatePayloadQuery userErrors(CartUserErrorQueryDefinition d) { return select("userErrors", () -> d.define(new CartUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CartLinesRemovePayloadQueryDefinition { void define(CartLinesRemovePayloadQuery q); }

    public static class CartLinesRemovePayloadQuery extends Query<CartLinesRemovePayloadQuery> {
        CartLinesRemovePayloadQuery(StringBuilder b) { super(b); }
        public CartLinesRemovePayloadQuery cart(CartQueryDefinition d) { return select("cart", () -> d.define(new CartQuery(builder))); }
        public CartLinesRemovePayloadQuery userErrors(CartUserErrorQueryDefinition d) { return select("userErrors", () -> d.define(new CartUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CartBuyerIdentityUpdatePayloadQueryDefinition { void define(CartBuyerIdentityUpdatePayloadQuery q); }

    public static class CartBuyerIdentityUpdatePayloadQuery extends Query<CartBuyerIdentityUpdatePayloadQuery> {
        CartBuyerIdentityUpdatePayloadQuery(StringBuilder b) { super(b); }
        public CartBuyerIdentityUpdatePayloadQuery cart(CartQueryDefinition d) { return select("cart", () -> d.define(new CartQuery(builder))); }
        public CartBuyerIdentityUpdatePayloadQuery userErrors(CartUserErrorQueryDefinition d) { return select("userErrors", () -> d.define(new CartUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CartUserErrorQueryDefinition { void define(CartUserErrorQuery q); }

    public static class CartUserErrorQuery extends Query<CartUserErrorQuery> {
        CartUserErrorQuery(StringBuilder b) { super(b); }
        public CartUserErrorQuery field() { return select("field"); }
        public CartUserErrorQuery message() { return select("message"); }
        public CartUserErrorQuery code() { return select("code"); }
    }

    // ---------------------------------------------------------------- customer mutation payloads

    @FunctionalInterface public interface CustomerCreatePayloadQueryDefinition { void define(CustomerCreatePayloadQuery q); }

    public static class CustomerCreatePayloadQuery extends Query<CustomerCreatePayloadQuery> {
        CustomerCreatePayloadQuery(StringBuilder b) { super(b); }
        public CustomerCreatePayloadQuery customer(CustomerQueryDefinition d) { return select("customer", () -> d.define(new CustomerQuery(builder))); }
        public CustomerCreatePayloadQuery customerUserErrors(CustomerUserErrorQueryDefinition d) { return select("customerUserErrors", () -> d.define(new CustomerUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CustomerAccessTokenCreatePayloadQueryDefinition { void define(CustomerAccessTokenCreatePayloadQuery q); }

    public static class CustomerAccessTokenCreatePayloadQuery extends Query<CustomerAccessTokenCreatePayloadQuery> {
        CustomerAccessTokenCreatePayloadQuery(StringBuilder b) { super(b); }
        public CustomerAccessTokenCreatePayloadQuery customerAccessToken(CustomerAccessTokenQueryDefinition d) { return select("customerAccessToken", () -> d.define(new CustomerAccessTokenQuery(builder))); }
        public CustomerAccessTokenCreatePayloadQuery customerUserErrors(CustomerUserErrorQueryDefinition d) { return select("customerUserErrors", () -> d.define(new CustomerUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CustomerUpdatePayloadQueryDefinition { void define(CustomerUpdatePayloadQuery q); }

    public static class CustomerUpdatePayloadQuery extends Query<CustomerUpdatePayloadQuery> {
        CustomerUpdatePayloadQuery(StringBuilder b) { super(b); }
        public CustomerUpdatePayloadQuery customer(CustomerQueryDefinition d) { return select("customer", () -> d.define(new CustomerQuery(builder))); }
        public CustomerUpdatePayloadQuery customerAccessToken(CustomerAccessTokenQueryDefinition d) { return select("customerAccessToken", () -> d.define(new CustomerAccessTokenQuery(builder))); }
        public CustomerUpdatePayloadQuery customerUserErrors(CustomerUserErrorQueryDefinition d) { return select("customerUserErrors", () -> d.define(new CustomerUserErrorQuery(builder))); }
    }

    @FunctionalInterface public interface CustomerAccessTokenQueryDefinition { void define(CustomerAccessTokenQuery q); }

    public static class CustomerAccessTokenQuery extends Query<CustomerAccessTokenQuery> {
        CustomerAccessTokenQuery(StringBuilder b) { super(b); }
        public CustomerAccessTokenQuery accessToken() { return select("accessToken"); }
        public CustomerAccessTokenQuery expiresAt() { return select("expiresAt"); }
    }

    @FunctionalInterface public interface CustomerUserErrorQueryDefinition { void define(CustomerUserErrorQuery q); }

    public static class CustomerUserErrorQuery extends Query<CustomerUserErrorQuery> {
        CustomerUserErrorQuery(StringBuilder b) { super(b); }
        public CustomerUserErrorQuery field() { return select("field"); }
        public CustomerUserErrorQuery message() { return select("message"); }
        public CustomerUserErrorQuery code() { return select("code"); }
    }

    // ---------------------------------------------------------------- cart

    @FunctionalInterface public interface CartQueryDefinition { void define(CartQuery q); }

    public static class CartQuery extends Query<CartQuery> {
        CartQuery(StringBuilder b) { super(b); select("id"); }
        public CartQuery checkoutUrl() { return select("checkoutUrl"); }
        public CartQuery note() { return select("note"); }
        public CartQuery attributes(AttributeQueryDefinition d) { return select("attributes", () -> d.define(new AttributeQuery(builder))); }
        public CartQuery discountCodes(CartDiscountCodeQueryDefinition d) { return select("discountCodes", () -> d.define(new CartDiscountCodeQuery(builder))); }
        public CartQuery buyerIdentity(CartBuyerIdentityQueryDefinition d) { return select("buyerIdentity", () -> d.define(new CartBuyerIdentityQuery(builder))); }
        public CartQuery estimatedCost(CartEstimatedCostQueryDefinition d) { return select("estimatedCost", () -> d.define(new CartEstimatedCostQuery(builder))); }
        public CartQuery lines(LinesArgumentsDefinition a, CartLineConnectionQueryDefinition d) {
            return select("lines", () -> a.define(new LinesArguments(builder)), () -> d.define(new CartLineConnectionQuery(builder)));
        }

        @FunctionalInterface public interface LinesArgumentsDefinition { void define(LinesArguments a); }

        public static class LinesArguments extends Arguments {
            LinesArguments(StringBuilder b) { super(b); }
            public LinesArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface AttributeQueryDefinition { void define(AttributeQuery q); }

    public static class AttributeQuery extends Query<AttributeQuery> {
        AttributeQuery(StringBuilder b) { super(b); }
        public AttributeQuery key() { return select("key"); }
        public AttributeQuery value() { return select("value"); }
    }

    @FunctionalInterface public interface CartDiscountCodeQueryDefinition { void define(CartDiscountCodeQuery q); }

    public static class CartDiscountCodeQuery extends Query<CartDiscountCodeQuery> {
        CartDiscountCodeQuery(StringBuilder b) { super(b); }
        public CartDiscountCodeQuery applicable() { return select("applicable"); }
        public CartDiscountCodeQuery code() { return select("code"); }
    }

    @FunctionalInterface public interface CartBuyerIdentityQueryDefinition { void define(CartBuyerIdentityQuery q); }

    public static class CartBuyerIdentityQuery extends Query<CartBuyerIdentityQuery> {
        CartBuyerIdentityQuery(StringBuilder b) { super(b); }
        public CartBuyerIdentityQuery email() { return select("email"); }
        public CartBuyerIdentityQuery phone() { return select("phone"); }
        public CartBuyerIdentityQuery countryCode() { return select("countryCode"); }
        public CartBuyerIdentityQuery customer(CustomerQueryDefinition d) { return select("customer", () -> d.define(new CustomerQuery(builder))); }
    }

    @FunctionalInterface public interface CustomerQueryDefinition { void define(CustomerQuery q); }

    public static class CustomerQuery extends Query<CustomerQuery> {
        CustomerQuery(StringBuilder b) { super(b); select("id"); }
        public CustomerQuery id() { return select("id"); }
        public CustomerQuery email() { return select("email"); }
        public CustomerQuery firstName() { return select("firstName"); }
        public CustomerQuery lastName() { return select("lastName"); }
        public CustomerQuery phone() { return select("phone"); }
        public CustomerQuery orders(OrdersArgumentsDefinition a, OrderConnectionQueryDefinition d) {
            return select("orders", () -> a.define(new OrdersArguments(builder)), () -> d.define(new OrderConnectionQuery(builder)));
        }

        @FunctionalInterface public interface OrdersArgumentsDefinition { void define(OrdersArguments a); }

        public static class OrdersArguments extends Arguments {
            OrdersArguments(StringBuilder b) { super(b); }
            public OrdersArguments first(Integer value) { add("first", value); return this; }
            public OrdersArguments after(String value) { add("after", value); return this; }
        }
    }

    @FunctionalInterface public interface OrderConnectionQueryDefinition { void define(OrderConnectionQuery q); }

    public static class OrderConnectionQuery extends Query<OrderConnectionQuery> {
        OrderConnectionQuery(StringBuilder b) { super(b); }
        public OrderConnectionQuery edges(OrderEdgeQueryDefinition d) { return select("edges", () -> d.define(new OrderEdgeQuery(builder))); }
        public OrderConnectionQuery pageInfo(PageInfoQueryDefinition d) { return select("pageInfo", () -> d.define(new PageInfoQuery(builder))); }
    }

    @FunctionalInterface public interface PageInfoQueryDefinition { void define(PageInfoQuery q); }

    public static class PageInfoQuery extends Query<PageInfoQuery> {
        PageInfoQuery(StringBuilder b) { super(b); }
        public PageInfoQuery hasNextPage() { return select("hasNextPage"); }
        public PageInfoQuery hasPreviousPage() { return select("hasPreviousPage"); }
    }

    @FunctionalInterface public interface OrderEdgeQueryDefinition { void define(OrderEdgeQuery q); }

    public static class OrderEdgeQuery extends Query<OrderEdgeQuery> {
        OrderEdgeQuery(StringBuilder b) { super(b); }
        public OrderEdgeQuery cursor() { return select("cursor"); }
        public OrderEdgeQuery node(OrderQueryDefinition d) { return select("node", () -> d.define(new OrderQuery(builder))); }
    }

    @FunctionalInterface public interface CartEstimatedCostQueryDefinition { void define(CartEstimatedCostQuery q); }

    public static class CartEstimatedCostQuery extends Query<CartEstimatedCostQuery> {
        CartEstimatedCostQuery(StringBuilder b) { super(b); }
        public CartEstimatedCostQuery subtotalAmount(MoneyV2QueryDefinition d) { return select("subtotalAmount", () -> d.define(new MoneyV2Query(builder))); }
        public CartEstimatedCostQuery totalAmount(MoneyV2QueryDefinition d) { return select("totalAmount", () -> d.define(new MoneyV2Query(builder))); }
        public CartEstimatedCostQuery totalTaxAmount(MoneyV2QueryDefinition d) { return select("totalTaxAmount", () -> d.define(new MoneyV2Query(builder))); }
        public CartEstimatedCostQuery totalDutyAmount(MoneyV2QueryDefinition d) { return select("totalDutyAmount", () -> d.define(new MoneyV2Query(builder))); }
    }

    @FunctionalInterface public interface MoneyV2QueryDefinition { void define(MoneyV2Query q); }

    public static class MoneyV2Query extends Query<MoneyV2Query> {
        MoneyV2Query(StringBuilder b) { super(b); }
        public MoneyV2Query amount() { return select("amount"); }
        public MoneyV2Query currencyCode() { return select("currencyCode"); }
    }

    @FunctionalInterface public interface CartLineConnectionQueryDefinition { void define(CartLineConnectionQuery q); }

    public static class CartLineConnectionQuery extends Query<CartLineConnectionQuery> {
        CartLineConnectionQuery(StringBuilder b) { super(b); }
        public CartLineConnectionQuery edges(CartLineEdgeQueryDefinition d) { return select("edges", () -> d.define(new CartLineEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface CartLineEdgeQueryDefinition { void define(CartLineEdgeQuery q); }

    public static class CartLineEdgeQuery extends Query<CartLineEdgeQuery> {
        CartLineEdgeQuery(StringBuilder b) { super(b); }
        public CartLineEdgeQuery node(CartLineQueryDefinition d) { return select("node", () -> d.define(new CartLineQuery(builder))); }
    }

    @FunctionalInterface public interface CartLineQueryDefinition { void define(CartLineQuery q); }

    public static class CartLineQuery extends Query<CartLineQuery> {
        CartLineQuery(StringBuilder b) { super(b); select("id"); }
        public CartLineQuery quantity() { return select("quantity"); }
        public CartLineQuery merchandise(MerchandiseQueryDefinition d) { return select("merchandise", () -> d.define(new MerchandiseQuery(builder))); }
        public CartLineQuery attributes(AttributeQueryDefinition d) { return select("attributes", () -> d.define(new AttributeQuery(builder))); }
        public CartLineQuery discountAllocations(CartDiscountAllocationQueryDefinition d) { return select("discountAllocations", () -> d.define(new CartDiscountAllocationQuery(builder))); }
        public CartLineQuery sellingPlanAllocation(SellingPlanAllocationQueryDefinition d) { return select("sellingPlanAllocation", () -> d.define(new SellingPlanAllocationQuery(builder))); }
    }

    @FunctionalInterface public interface MerchandiseQueryDefinition { void define(MerchandiseQuery q); }

    public static class MerchandiseQuery extends Query<MerchandiseQuery> {
        MerchandiseQuery(StringBuilder b) { super(b); select("__typename"); }
        public MerchandiseQuery onProductVariant(ProductVariantQueryDefinition d) { return on("ProductVariant", () -> d.define(new ProductVariantQuery(builder))); }
    }

    @FunctionalInterface public interface CartDiscountAllocationQueryDefinition { void define(CartDiscountAllocationQuery q); }

    public static class CartDiscountAllocationQuery extends Query<CartDiscountAllocationQuery> {
        CartDiscountAllocationQuery(StringBuilder b) { super(b); select("__typename"); }
        public CartDiscountAllocationQuery discountedAmount(MoneyV2QueryDefinition d) { return select("discountedAmount", () -> d.define(new MoneyV2Query(builder))); }
        public CartDiscountAllocationQuery onCartAutomaticDiscountAllocation(CartAutomaticDiscountAllocationQueryDefinition d) {
            return on("CartAutomaticDiscountAllocation", () -> d.define(new CartAutomaticDiscountAllocationQuery(builder)));
        }
    }

    @FunctionalInterface public interface CartAutomaticDiscountAllocationQueryDefinition { void define(CartAutomaticDiscountAllocationQuery q); }

    public static class CartAutomaticDiscountAllocationQuery extends Query<CartAutomaticDiscountAllocationQuery> {
        CartAutomaticDiscountAllocationQuery(StringBuilder b) { super(b); }
        public CartAutomaticDiscountAllocationQuery title() { return select("title"); }
        public CartAutomaticDiscountAllocationQuery discountedAmount(MoneyV2QueryDefinition d) { return select("discountedAmount", () -> d.define(new MoneyV2Query(builder))); }
    }

    // ---------------------------------------------------------------- checkout, payment, order

    @FunctionalInterface public interface CheckoutQueryDefinition { void define(CheckoutQuery q); }

    public static class CheckoutQuery extends Query<CheckoutQuery> {
        CheckoutQuery(StringBuilder b) { super(b); select("id"); }
        public CheckoutQuery webUrl() { return select("webUrl"); }
        public CheckoutQuery ready() { return select("ready"); }
        public CheckoutQuery requiresShipping() { return select("requiresShipping"); }
        public CheckoutQuery currencyCode() { return select("currencyCode"); }
        public CheckoutQuery email() { return select("email"); }
        public CheckoutQuery note() { return select("note"); }
        public CheckoutQuery taxesIncluded() { return select("taxesIncluded"); }
        public CheckoutQuery taxExempt() { return select("taxExempt"); }
        public CheckoutQuery completedAt() { return select("completedAt"); }
        public CheckoutQuery totalPriceV2(MoneyV2QueryDefinition d) { return select("totalPriceV2", () -> d.define(new MoneyV2Query(builder))); }
        public CheckoutQuery paymentDueV2(MoneyV2QueryDefinition d) { return select("paymentDueV2", () -> d.define(new MoneyV2Query(builder))); }
        public CheckoutQuery totalTaxV2(MoneyV2QueryDefinition d) { return select("totalTaxV2", () -> d.define(new MoneyV2Query(builder))); }
        public CheckoutQuery subtotalPriceV2(MoneyV2QueryDefinition d) { return select("subtotalPriceV2", () -> d.define(new MoneyV2Query(builder))); }
        public CheckoutQuery customAttributes(AttributeQueryDefinition d) { return select("customAttributes", () -> d.define(new AttributeQuery(builder))); }
        public CheckoutQuery appliedGiftCards(AppliedGiftCardQueryDefinition d) { return select("appliedGiftCards", () -> d.define(new AppliedGiftCardQuery(builder))); }
        public CheckoutQuery order(OrderQueryDefinition d) { return select("order", () -> d.define(new OrderQuery(builder))); }
        public CheckoutQuery shippingDiscountAllocations(DiscountAllocationQueryDefinition d) { return select("shippingDiscountAllocations", () -> d.define(new DiscountAllocationQuery(builder))); }
        public CheckoutQuery shippingAddress(MailingAddressQueryDefinition d) { return select("shippingAddress", () -> d.define(new MailingAddressQuery(builder))); }
        public CheckoutQuery availableShippingRates(AvailableShippingRatesQueryDefinition d) { return select("availableShippingRates", () -> d.define(new AvailableShippingRatesQuery(builder))); }
        public CheckoutQuery shippingLine(ShippingRateQueryDefinition d) { return select("shippingLine", () -> d.define(new ShippingRateQuery(builder))); }
        public CheckoutQuery lineItemsSubtotalPrice(MoneyV2QueryDefinition d) { return select("lineItemsSubtotalPrice", () -> d.define(new MoneyV2Query(builder))); }
        public CheckoutQuery discountApplications(DiscountApplicationsArgumentsDefinition a, DiscountApplicationConnectionQueryDefinition d) {
            return select("discountApplications", () -> a.define(new DiscountApplicationsArguments(builder)), () -> d.define(new DiscountApplicationConnectionQuery(builder)));
        }

        @FunctionalInterface public interface DiscountApplicationsArgumentsDefinition { void define(DiscountApplicationsArguments a); }

        public static class DiscountApplicationsArguments extends Arguments {
            DiscountApplicationsArguments(StringBuilder b) { super(b); }
            public DiscountApplicationsArguments first(Integer value) { add("first", value); return this; }
        }
        public CheckoutQuery lineItems(LineItemsArgumentsDefinition a, CheckoutLineItemConnectionQueryDefinition d) {
            return select("lineItems", () -> a.define(new LineItemsArguments(builder)), () -> d.define(new CheckoutLineItemConnectionQuery(builder)));
        }

        @FunctionalInterface public interface LineItemsArgumentsDefinition { void define(LineItemsArguments a); }

        public static class LineItemsArguments extends Arguments {
            LineItemsArguments(StringBuilder b) { super(b); }
            public LineItemsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface CheckoutLineItemConnectionQueryDefinition { void define(CheckoutLineItemConnectionQuery q); }

    public static class CheckoutLineItemConnectionQuery extends Query<CheckoutLineItemConnectionQuery> {
        CheckoutLineItemConnectionQuery(StringBuilder b) { super(b); }
        public CheckoutLineItemConnectionQuery edges(CheckoutLineItemEdgeQueryDefinition d) { return select("edges", () -> d.define(new CheckoutLineItemEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface CheckoutLineItemEdgeQueryDefinition { void define(CheckoutLineItemEdgeQuery q); }

    public static class CheckoutLineItemEdgeQuery extends Query<CheckoutLineItemEdgeQuery> {
        CheckoutLineItemEdgeQuery(StringBuilder b) { super(b); }
        public CheckoutLineItemEdgeQuery node(CheckoutLineItemQueryDefinition d) { return select("node", () -> d.define(new CheckoutLineItemQuery(builder))); }
    }

    @FunctionalInterface public interface CheckoutLineItemQueryDefinition { void define(CheckoutLineItemQuery q); }

    public static class CheckoutLineItemQuery extends Query<CheckoutLineItemQuery> {
        CheckoutLineItemQuery(StringBuilder b) { super(b); select("id"); }
        public CheckoutLineItemQuery quantity() { return select("quantity"); }
        public CheckoutLineItemQuery title() { return select("title"); }
        public CheckoutLineItemQuery customAttributes(AttributeQueryDefinition d) { return select("customAttributes", () -> d.define(new AttributeQuery(builder))); }
        public CheckoutLineItemQuery variant(ProductVariantQueryDefinition d) { return select("variant", () -> d.define(new ProductVariantQuery(builder))); }
        public CheckoutLineItemQuery discountAllocations(DiscountAllocationQueryDefinition d) { return select("discountAllocations", () -> d.define(new DiscountAllocationQuery(builder))); }
    }

    @FunctionalInterface public interface DiscountAllocationQueryDefinition { void define(DiscountAllocationQuery q); }

    public static class DiscountAllocationQuery extends Query<DiscountAllocationQuery> {
        DiscountAllocationQuery(StringBuilder b) { super(b); }
        public DiscountAllocationQuery allocatedAmount(MoneyV2QueryDefinition d) { return select("allocatedAmount", () -> d.define(new MoneyV2Query(builder))); }
        public DiscountAllocationQuery discountApplication(DiscountApplicationQueryDefinition d) { return select("discountApplication", () -> d.define(new DiscountApplicationQuery(builder))); }
    }

    @FunctionalInterface public interface DiscountApplicationQueryDefinition { void define(DiscountApplicationQuery q); }

    public static class DiscountApplicationQuery extends Query<DiscountApplicationQuery> {
        DiscountApplicationQuery(StringBuilder b) { super(b); select("__typename"); }
        public DiscountApplicationQuery targetType() { return select("targetType"); }
        public DiscountApplicationQuery targetSelection() { return select("targetSelection"); }
        public DiscountApplicationQuery allocationMethod() { return select("allocationMethod"); }
        public DiscountApplicationQuery onAutomaticDiscountApplication(AutomaticDiscountApplicationQueryDefinition d) {
            return on("AutomaticDiscountApplication", () -> d.define(new AutomaticDiscountApplicationQuery(builder)));
        }
        public DiscountApplicationQuery onDiscountCodeApplication(DiscountCodeApplicationQueryDefinition d) {
            return on("DiscountCodeApplication", () -> d.define(new DiscountCodeApplicationQuery(builder)));
        }
        public DiscountApplicationQuery onScriptDiscountApplication(ScriptDiscountApplicationQueryDefinition d) {
            return on("ScriptDiscountApplication", () -> d.define(new ScriptDiscountApplicationQuery(builder)));
        }
    }

    @FunctionalInterface public interface AutomaticDiscountApplicationQueryDefinition { void define(AutomaticDiscountApplicationQuery q); }

    public static class AutomaticDiscountApplicationQuery extends Query<AutomaticDiscountApplicationQuery> {
        AutomaticDiscountApplicationQuery(StringBuilder b) { super(b); }
        public AutomaticDiscountApplicationQuery title() { return select("title"); }
    }

    @FunctionalInterface public interface ScriptDiscountApplicationQueryDefinition { void define(ScriptDiscountApplicationQuery q); }

    public static class ScriptDiscountApplicationQuery extends Query<ScriptDiscountApplicationQuery> {
        ScriptDiscountApplicationQuery(StringBuilder b) { super(b); }
        public ScriptDiscountApplicationQuery title() { return select("title"); }
    }

    @FunctionalInterface public interface AppliedGiftCardQueryDefinition { void define(AppliedGiftCardQuery q); }

    public static class AppliedGiftCardQuery extends Query<AppliedGiftCardQuery> {
        AppliedGiftCardQuery(StringBuilder b) { super(b); select("id"); }
        public AppliedGiftCardQuery lastCharacters() { return select("lastCharacters"); }
        public AppliedGiftCardQuery amountUsedV2(MoneyV2QueryDefinition d) { return select("amountUsedV2", () -> d.define(new MoneyV2Query(builder))); }
        public AppliedGiftCardQuery balanceV2(MoneyV2QueryDefinition d) { return select("balanceV2", () -> d.define(new MoneyV2Query(builder))); }
    }

    @FunctionalInterface public interface MailingAddressQueryDefinition { void define(MailingAddressQuery q); }

    public static class MailingAddressQuery extends Query<MailingAddressQuery> {
        MailingAddressQuery(StringBuilder b) { super(b); select("id"); }
        public MailingAddressQuery firstName() { return select("firstName"); }
        public MailingAddressQuery lastName() { return select("lastName"); }
        public MailingAddressQuery company() { return select("company"); }
        public MailingAddressQuery address1() { return select("address1"); }
        public MailingAddressQuery address2() { return select("address2"); }
        public MailingAddressQuery city() { return select("city"); }
        public MailingAddressQuery province() { return select("province"); }
        public MailingAddressQuery country() { return select("country"); }
        public MailingAddressQuery zip() { return select("zip"); }
        public MailingAddressQuery phone() { return select("phone"); }
    }

    @FunctionalInterface public interface AvailableShippingRatesQueryDefinition { void define(AvailableShippingRatesQuery q); }

    public static class AvailableShippingRatesQuery extends Query<AvailableShippingRatesQuery> {
        AvailableShippingRatesQuery(StringBuilder b) { super(b); }
        public AvailableShippingRatesQuery ready() { return select("ready"); }
        public AvailableShippingRatesQuery shippingRates(ShippingRateQueryDefinition d) { return select("shippingRates", () -> d.define(new ShippingRateQuery(builder))); }
    }

    @FunctionalInterface public interface ShippingRateQueryDefinition { void define(ShippingRateQuery q); }

    public static class ShippingRateQuery extends Query<ShippingRateQuery> {
        ShippingRateQuery(StringBuilder b) { super(b); }
        public ShippingRateQuery handle() { return select("handle"); }
        public ShippingRateQuery title() { return select("title"); }
        public ShippingRateQuery priceV2(MoneyV2QueryDefinition d) { return select("priceV2", () -> d.define(new MoneyV2Query(builder))); }
    }

    @FunctionalInterface public interface PaymentQueryDefinition { void define(PaymentQuery q); }

    public static class PaymentQuery extends Query<PaymentQuery> {
        PaymentQuery(StringBuilder b) { super(b); select("id"); }
        public PaymentQuery idempotencyKey() { return select("idempotencyKey"); }
        public PaymentQuery nextActionUrl() { return select("nextActionUrl"); }
        public PaymentQuery ready() { return select("ready"); }
        public PaymentQuery errorMessage() { return select("errorMessage"); }
        public PaymentQuery checkout(CheckoutQueryDefinition d) { return select("checkout", () -> d.define(new CheckoutQuery(builder))); }
    }

    @FunctionalInterface public interface OrderQueryDefinition { void define(OrderQuery q); }

    public static class OrderQuery extends Query<OrderQuery> {
        OrderQuery(StringBuilder b) { super(b); select("id"); }
        public OrderQuery name() { return select("name"); }
        public OrderQuery orderNumber() { return select("orderNumber"); }
        public OrderQuery processedAt() { return select("processedAt"); }
        public OrderQuery currencyCode() { return select("currencyCode"); }
        public OrderQuery email() { return select("email"); }
        public OrderQuery financialStatus() { return select("financialStatus"); }
        public OrderQuery fulfillmentStatus() { return select("fulfillmentStatus"); }
        public OrderQuery customerUrl() { return select("customerUrl"); }
        public OrderQuery statusUrl() { return select("statusUrl"); }
        public OrderQuery totalPriceV2(MoneyV2QueryDefinition d) { return select("totalPriceV2", () -> d.define(new MoneyV2Query(builder))); }
        public OrderQuery successfulFulfillments(SuccessfulFulfillmentsArgumentsDefinition a, FulfillmentQueryDefinition d) {
            return select("successfulFulfillments", () -> a.define(new SuccessfulFulfillmentsArguments(builder)), () -> d.define(new FulfillmentQuery(builder)));
        }
        public OrderQuery lineItems(LineItemsArgumentsDefinition a, OrderLineItemConnectionQueryDefinition d) {
            return select("lineItems", () -> a.define(new LineItemsArguments(builder)), () -> d.define(new OrderLineItemConnectionQuery(builder)));
        }

        @FunctionalInterface public interface SuccessfulFulfillmentsArgumentsDefinition { void define(SuccessfulFulfillmentsArguments a); }

        public static class SuccessfulFulfillmentsArguments extends Arguments {
            SuccessfulFulfillmentsArguments(StringBuilder b) { super(b); }
            public SuccessfulFulfillmentsArguments first(Integer value) { add("first", value); return this; }
        }

        @FunctionalInterface public interface LineItemsArgumentsDefinition { void define(LineItemsArguments a); }

        public static class LineItemsArguments extends Arguments {
            LineItemsArguments(StringBuilder b) { super(b); }
            public LineItemsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface FulfillmentQueryDefinition { void define(FulfillmentQuery q); }

    public static class FulfillmentQuery extends Query<FulfillmentQuery> {
        FulfillmentQuery(StringBuilder b) { super(b); }
        public FulfillmentQuery trackingCompany() { return select("trackingCompany"); }
        public FulfillmentQuery trackingInfo(FulfillmentTrackingInfoQueryDefinition d) { return select("trackingInfo", () -> d.define(new FulfillmentTrackingInfoQuery(builder))); }
        public FulfillmentQuery fulfillmentLineItems(FulfillmentLineItemsArgumentsDefinition a, FulfillmentLineItemConnectionQueryDefinition d) {
            return select("fulfillmentLineItems", () -> a.define(new FulfillmentLineItemsArguments(builder)), () -> d.define(new FulfillmentLineItemConnectionQuery(builder)));
        }

        @FunctionalInterface public interface FulfillmentLineItemsArgumentsDefinition { void define(FulfillmentLineItemsArguments a); }

        public static class FulfillmentLineItemsArguments extends Arguments {
            FulfillmentLineItemsArguments(StringBuilder b) { super(b); }
            public FulfillmentLineItemsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface FulfillmentTrackingInfoQueryDefinition { void define(FulfillmentTrackingInfoQuery q); }

    public static class FulfillmentTrackingInfoQuery extends Query<FulfillmentTrackingInfoQuery> {
        FulfillmentTrackingInfoQuery(StringBuilder b) { super(b); }
        public FulfillmentTrackingInfoQuery url() { return select("url"); }
    }

    @FunctionalInterface public interface FulfillmentLineItemConnectionQueryDefinition { void define(FulfillmentLineItemConnectionQuery q); }

    public static class FulfillmentLineItemConnectionQuery extends Query<FulfillmentLineItemConnectionQuery> {
        FulfillmentLineItemConnectionQuery(StringBuilder b) { super(b); }
        public FulfillmentLineItemConnectionQuery edges(FulfillmentLineItemEdgeQueryDefinition d) { return select("edges", () -> d.define(new FulfillmentLineItemEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface FulfillmentLineItemEdgeQueryDefinition { void define(FulfillmentLineItemEdgeQuery q); }

    public static class FulfillmentLineItemEdgeQuery extends Query<FulfillmentLineItemEdgeQuery> {
        FulfillmentLineItemEdgeQuery(StringBuilder b) { super(b); }
        public FulfillmentLineItemEdgeQuery node(FulfillmentLineItemQueryDefinition d) { return select("node", () -> d.define(new FulfillmentLineItemQuery(builder))); }
    }

    @FunctionalInterface public interface FulfillmentLineItemQueryDefinition { void define(FulfillmentLineItemQuery q); }

    public static class FulfillmentLineItemQuery extends Query<FulfillmentLineItemQuery> {
        FulfillmentLineItemQuery(StringBuilder b) { super(b); }
        public FulfillmentLineItemQuery quantity() { return select("quantity"); }
        public FulfillmentLineItemQuery lineItem(OrderLineItemQueryDefinition d) { return select("lineItem", () -> d.define(new OrderLineItemQuery(builder))); }
    }

    @FunctionalInterface public interface OrderLineItemConnectionQueryDefinition { void define(OrderLineItemConnectionQuery q); }

    public static class OrderLineItemConnectionQuery extends Query<OrderLineItemConnectionQuery> {
        OrderLineItemConnectionQuery(StringBuilder b) { super(b); }
        public OrderLineItemConnectionQuery edges(OrderLineItemEdgeQueryDefinition d) { return select("edges", () -> d.define(new OrderLineItemEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface OrderLineItemEdgeQueryDefinition { void define(OrderLineItemEdgeQuery q); }

    public static class OrderLineItemEdgeQuery extends Query<OrderLineItemEdgeQuery> {
        OrderLineItemEdgeQuery(StringBuilder b) { super(b); }
        public OrderLineItemEdgeQuery node(OrderLineItemQueryDefinition d) { return select("node", () -> d.define(new OrderLineItemQuery(builder))); }
    }

    @FunctionalInterface public interface OrderLineItemQueryDefinition { void define(OrderLineItemQuery q); }

    public static class OrderLineItemQuery extends Query<OrderLineItemQuery> {
        OrderLineItemQuery(StringBuilder b) { super(b); }
        public OrderLineItemQuery title() { return select("title"); }
        public OrderLineItemQuery quantity() { return select("quantity"); }
        public OrderLineItemQuery discountedTotalPrice(MoneyV2QueryDefinition d) { return select("discountedTotalPrice", () -> d.define(new MoneyV2Query(builder))); }
        public OrderLineItemQuery originalTotalPrice(MoneyV2QueryDefinition d) { return select("originalTotalPrice", () -> d.define(new MoneyV2Query(builder))); }
        public OrderLineItemQuery variant(ProductVariantQueryDefinition d) { return select("variant", () -> d.define(new ProductVariantQuery(builder))); }
    }

    // ---------------------------------------------------------------- product

    @FunctionalInterface public interface ProductQueryDefinition { void define(ProductQuery q); }

    public static class ProductQuery extends Query<ProductQuery> {
        ProductQuery(StringBuilder b) { super(b); select("id"); }
        public ProductQuery title() { return select("title"); }
        public ProductQuery handle() { return select("handle"); }
        public ProductQuery productType() { return select("productType"); }
        public ProductQuery vendor() { return select("vendor"); }
        public ProductQuery tags() { return select("tags"); }
        public ProductQuery descriptionHtml() { return select("descriptionHtml"); }
        public ProductQuery availableForSale() { return select("availableForSale"); }
        public ProductQuery requiresSellingPlan() { return select("requiresSellingPlan"); }
        public ProductQuery onlineStoreUrl() { return select("onlineStoreUrl"); }
        public ProductQuery createdAt() { return select("createdAt"); }
        public ProductQuery publishedAt() { return select("publishedAt"); }
        public ProductQuery updatedAt() { return select("updatedAt"); }
        public ProductQuery featuredImage(ImageQueryDefinition d) { return select("featuredImage", () -> d.define(new ImageQuery(builder))); }
        public ProductQuery options(ProductOptionQueryDefinition d) { return select("options", () -> d.define(new ProductOptionQuery(builder))); }
        public ProductQuery collections(CollectionsArgumentsDefinition a, CollectionConnectionQueryDefinition d) {
            return select("collections", () -> a.define(new CollectionsArguments(builder)), () -> d.define(new CollectionConnectionQuery(builder)));
        }
        public ProductQuery images(ImagesArgumentsDefinition a, ImageConnectionQueryDefinition d) {
            return select("images", () -> a.define(new ImagesArguments(builder)), () -> d.define(new ImageConnectionQuery(builder)));
        }
        public ProductQuery media(MediaArgumentsDefinition a, MediaConnectionQueryDefinition d) {
            return select("media", () -> a.define(new MediaArguments(builder)), () -> d.define(new MediaConnectionQuery(builder)));
        }
        public ProductQuery metafields(MetafieldsArgumentsDefinition a, MetafieldConnectionQueryDefinition d) {
            return select("metafields", () -> a.define(new MetafieldsArguments(builder)), () -> d.define(new MetafieldConnectionQuery(builder)));
        }
        public ProductQuery sellingPlanGroups(SellingPlanGroupsArgumentsDefinition a, SellingPlanGroupConnectionQueryDefinition d) {
            return select("sellingPlanGroups", () -> a.define(new SellingPlanGroupsArguments(builder)), () -> d.define(new SellingPlanGroupConnectionQuery(builder)));
        }
        public ProductQuery variants(VariantsArgumentsDefinition a, ProductVariantConnectionQueryDefinition d) {
            return select("variants", () -> a.define(new VariantsArguments(builder)), () -> d.define(new ProductVariantConnectionQuery(builder)));
        }

        @FunctionalInterface public interface CollectionsArgumentsDefinition { void define(CollectionsArguments a); }

        public static class CollectionsArguments extends Arguments {
            CollectionsArguments(StringBuilder b) { super(b); }
            public CollectionsArguments first(Integer value) { add("first", value); return this; }
        }

        @FunctionalInterface public interface ImagesArgumentsDefinition { void define(ImagesArguments a); }

        public static class ImagesArguments extends Arguments {
            ImagesArguments(StringBuilder b) { super(b); }
            public ImagesArguments first(Integer value) { add("first", value); return this; }
        }

        @FunctionalInterface public interface MediaArgumentsDefinition { void define(MediaArguments a); }

        public static class MediaArguments extends Arguments {
            MediaArguments(StringBuilder b) { super(b); }
            public MediaArguments first(Integer value) { add("first", value); return this; }
        }

        @FunctionalInterface public interface MetafieldsArgumentsDefinition { void define(MetafieldsArguments a); }

        public static class MetafieldsArguments extends Arguments {
            MetafieldsArguments(StringBuilder b) { super(b); }
            public MetafieldsArguments first(Integer value) { add("first", value); return this; }
        }

        @FunctionalInterface public interface SellingPlanGroupsArgumentsDefinition { void define(SellingPlanGroupsArguments a); }

        public static class SellingPlanGroupsArguments extends Arguments {
            SellingPlanGroupsArguments(StringBuilder b) { super(b); }
            public SellingPlanGroupsArguments first(Integer value) { add("first", value); return this; }
        }

        @FunctionalInterface public interface VariantsArgumentsDefinition { void define(VariantsArguments a); }

        public static class VariantsArguments extends Arguments {
            VariantsArguments(StringBuilder b) { super(b); }
            public VariantsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface ProductOptionQueryDefinition { void define(ProductOptionQuery q); }

    public static class ProductOptionQuery extends Query<ProductOptionQuery> {
        ProductOptionQuery(StringBuilder b) { super(b); select("id"); }
        public ProductOptionQuery name() { return select("name"); }
        public ProductOptionQuery values() { return select("values"); }
    }

    @FunctionalInterface public interface CollectionConnectionQueryDefinition { void define(CollectionConnectionQuery q); }

    public static class CollectionConnectionQuery extends Query<CollectionConnectionQuery> {
        CollectionConnectionQuery(StringBuilder b) { super(b); }
        public CollectionConnectionQuery edges(CollectionEdgeQueryDefinition d) { return select("edges", () -> d.define(new CollectionEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface CollectionEdgeQueryDefinition { void define(CollectionEdgeQuery q); }

    public static class CollectionEdgeQuery extends Query<CollectionEdgeQuery> {
        CollectionEdgeQuery(StringBuilder b) { super(b); }
        public CollectionEdgeQuery node(CollectionQueryDefinition d) { return select("node", () -> d.define(new CollectionQuery(builder))); }
    }

    @FunctionalInterface public interface CollectionQueryDefinition { void define(CollectionQuery q); }

    public static class CollectionQuery extends Query<CollectionQuery> {
        CollectionQuery(StringBuilder b) { super(b); select("id"); }
        public CollectionQuery title() { return select("title"); }
        public CollectionQuery products(ProductsArgumentsDefinition a, ProductConnectionQueryDefinition d) {
            return select("products", () -> a.define(new ProductsArguments(builder)), () -> d.define(new ProductConnectionQuery(builder)));
        }

        @FunctionalInterface public interface ProductsArgumentsDefinition { void define(ProductsArguments a); }

        public static class ProductsArguments extends Arguments {
            ProductsArguments(StringBuilder b) { super(b); }
            public ProductsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface ProductConnectionQueryDefinition { void define(ProductConnectionQuery q); }

    public static class ProductConnectionQuery extends Query<ProductConnectionQuery> {
        ProductConnectionQuery(StringBuilder b) { super(b); }
        public ProductConnectionQuery edges(ProductEdgeQueryDefinition d) { return select("edges", () -> d.define(new ProductEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface ProductEdgeQueryDefinition { void define(ProductEdgeQuery q); }

    public static class ProductEdgeQuery extends Query<ProductEdgeQuery> {
        ProductEdgeQuery(StringBuilder b) { super(b); }
        public ProductEdgeQuery node(ProductQueryDefinition d) { return select("node", () -> d.define(new ProductQuery(builder))); }
    }

    @FunctionalInterface public interface ProductVariantConnectionQueryDefinition { void define(ProductVariantConnectionQuery q); }

    public static class ProductVariantConnectionQuery extends Query<ProductVariantConnectionQuery> {
        ProductVariantConnectionQuery(StringBuilder b) { super(b); }
        public ProductVariantConnectionQuery edges(ProductVariantEdgeQueryDefinition d) { return select("edges", () -> d.define(new ProductVariantEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface ProductVariantEdgeQueryDefinition { void define(ProductVariantEdgeQuery q); }

    public static class ProductVariantEdgeQuery extends Query<ProductVariantEdgeQuery> {
        ProductVariantEdgeQuery(StringBuilder b) { super(b); }
        public ProductVariantEdgeQuery node(ProductVariantQueryDefinition d) { return select("node", () -> d.define(new ProductVariantQuery(builder))); }
    }

    @FunctionalInterface public interface ProductVariantQueryDefinition { void define(ProductVariantQuery q); }

    public static class ProductVariantQuery extends Query<ProductVariantQuery> {
        ProductVariantQuery(StringBuilder b) { super(b); select("id"); }
        public ProductVariantQuery title() { return select("title"); }
        public ProductVariantQuery sku() { return select("sku"); }
        public ProductVariantQuery availableForSale() { return select("availableForSale"); }
        public ProductVariantQuery currentlyNotInStock() { return select("currentlyNotInStock"); }
        public ProductVariantQuery quantityAvailable() { return select("quantityAvailable"); }
        public ProductVariantQuery weight() { return select("weight"); }
        public ProductVariantQuery weightUnit() { return select("weightUnit"); }
        public ProductVariantQuery priceV2(MoneyV2QueryDefinition d) { return select("priceV2", () -> d.define(new MoneyV2Query(builder))); }
        public ProductVariantQuery compareAtPriceV2(MoneyV2QueryDefinition d) { return select("compareAtPriceV2", () -> d.define(new MoneyV2Query(builder))); }
        public ProductVariantQuery image(ImageQueryDefinition d) { return select("image", () -> d.define(new ImageQuery(builder))); }
        public ProductVariantQuery product(ProductQueryDefinition d) { return select("product", () -> d.define(new ProductQuery(builder))); }
        public ProductVariantQuery selectedOptions(SelectedOptionQueryDefinition d) { return select("selectedOptions", () -> d.define(new SelectedOptionQuery(builder))); }
        public ProductVariantQuery sellingPlanAllocations(SellingPlanAllocationsArgumentsDefinition a, SellingPlanAllocationConnectionQueryDefinition d) {
            return select("sellingPlanAllocations", () -> a.define(new SellingPlanAllocationsArguments(builder)), () -> d.define(new SellingPlanAllocationConnectionQuery(builder)));
        }

        @FunctionalInterface public interface SellingPlanAllocationsArgumentsDefinition { void define(SellingPlanAllocationsArguments a); }

        public static class SellingPlanAllocationsArguments extends Arguments {
            SellingPlanAllocationsArguments(StringBuilder b) { super(b); }
            public SellingPlanAllocationsArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface SelectedOptionQueryDefinition { void define(SelectedOptionQuery q); }

    public static class SelectedOptionQuery extends Query<SelectedOptionQuery> {
        SelectedOptionQuery(StringBuilder b) { super(b); }
        public SelectedOptionQuery name() { return select("name"); }
        public SelectedOptionQuery value() { return select("value"); }
    }

    // ---------------------------------------------------------------- images and media

    @FunctionalInterface public interface ImageConnectionQueryDefinition { void define(ImageConnectionQuery q); }

    public static class ImageConnectionQuery extends Query<ImageConnectionQuery> {
        ImageConnectionQuery(StringBuilder b) { super(b); }
        public ImageConnectionQuery edges(ImageEdgeQueryDefinition d) { return select("edges", () -> d.define(new ImageEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface ImageEdgeQueryDefinition { void define(ImageEdgeQuery q); }

    public static class ImageEdgeQuery extends Query<ImageEdgeQuery> {
        ImageEdgeQuery(StringBuilder b) { super(b); }
        public ImageEdgeQuery node(ImageQueryDefinition d) { return select("node", () -> d.define(new ImageQuery(builder))); }
    }

    @FunctionalInterface public interface ImageQueryDefinition { void define(ImageQuery q); }

    public static class ImageQuery extends Query<ImageQuery> {
        ImageQuery(StringBuilder b) { super(b); select("id"); }
        public ImageQuery id() { return select("id"); }
        public ImageQuery altText() { return select("altText"); }
        public ImageQuery originalSrc() { return select("originalSrc"); }
        public ImageQuery url() { return select("url"); }
        public ImageQuery url(UrlArgumentsDefinition a) { return select("url", () -> a.define(new UrlArguments(builder)), null); }

        @FunctionalInterface public interface UrlArgumentsDefinition { void define(UrlArguments a); }

        public static class UrlArguments extends Arguments {
            UrlArguments(StringBuilder b) { super(b); }
            public UrlArguments transform(ImageTransformInput value) { add("transform", value); return this; }
        }
    }

    @FunctionalInterface public interface MediaConnectionQueryDefinition { void define(MediaConnectionQuery q); }

    public static class MediaConnectionQuery extends Query<MediaConnectionQuery> {
        MediaConnectionQuery(StringBuilder b) { super(b); }
        public MediaConnectionQuery edges(MediaEdgeQueryDefinition d) { return select("edges", () -> d.define(new MediaEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface MediaEdgeQueryDefinition { void define(MediaEdgeQuery q); }

    public static class MediaEdgeQuery extends Query<MediaEdgeQuery> {
        MediaEdgeQuery(StringBuilder b) { super(b); }
        public MediaEdgeQuery node(MediaQueryDefinition d) { return select("node", () -> d.define(new MediaQuery(builder))); }
    }

    @FunctionalInterface public interface MediaQueryDefinition { void define(MediaQuery q); }

    public static class MediaQuery extends Query<MediaQuery> {
        MediaQuery(StringBuilder b) { super(b); select("__typename"); }
        public MediaQuery onMediaImage(MediaImageQueryDefinition d) { return on("MediaImage", () -> d.define(new MediaImageQuery(builder))); }
        public MediaQuery onExternalVideo(ExternalVideoQueryDefinition d) { return on("ExternalVideo", () -> d.define(new ExternalVideoQuery(builder))); }
        public MediaQuery onVideo(VideoQueryDefinition d) { return on("Video", () -> d.define(new VideoQuery(builder))); }
    }

    @FunctionalInterface public interface MediaImageQueryDefinition { void define(MediaImageQuery q); }

    public static class MediaImageQuery extends Query<MediaImageQuery> {
        MediaImageQuery(StringBuilder b) { super(b); select("id"); }
        public MediaImageQuery image(ImageQueryDefinition d) { return select("image", () -> d.define(new ImageQuery(builder))); }
    }

    @FunctionalInterface public interface ExternalVideoQueryDefinition { void define(ExternalVideoQuery q); }

    public static class ExternalVideoQuery extends Query<ExternalVideoQuery> {
        ExternalVideoQuery(StringBuilder b) { super(b); select("id"); }
        public ExternalVideoQuery originUrl() { return select("originUrl"); }
        public ExternalVideoQuery host() { return select("host"); }
        public ExternalVideoQuery previewImage(ImageQueryDefinition d) { return select("previewImage", () -> d.define(new ImageQuery(builder))); }
    }

    @FunctionalInterface public interface VideoQueryDefinition { void define(VideoQuery q); }

    public static class VideoQuery extends Query<VideoQuery> {
        VideoQuery(StringBuilder b) { super(b); select("id"); }
        public VideoQuery sources(VideoSourceQueryDefinition d) { return select("sources", () -> d.define(new VideoSourceQuery(builder))); }
        public VideoQuery previewImage(ImageQueryDefinition d) { return select("previewImage", () -> d.define(new ImageQuery(builder))); }
    }

    @FunctionalInterface public interface VideoSourceQueryDefinition { void define(VideoSourceQuery q); }

    public static class VideoSourceQuery extends Query<VideoSourceQuery> {
        VideoSourceQuery(StringBuilder b) { super(b); }
        public VideoSourceQuery url() { return select("url"); }
        public VideoSourceQuery format() { return select("format"); }
    }

    // ---------------------------------------------------------------- metafields

    @FunctionalInterface public interface MetafieldConnectionQueryDefinition { void define(MetafieldConnectionQuery q); }

    public static class MetafieldConnectionQuery extends Query<MetafieldConnectionQuery> {
        MetafieldConnectionQuery(StringBuilder b) { super(b); }
        public MetafieldConnectionQuery edges(MetafieldEdgeQueryDefinition d) { return select("edges", () -> d.define(new MetafieldEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface MetafieldEdgeQueryDefinition { void define(MetafieldEdgeQuery q); }

    public static class MetafieldEdgeQuery extends Query<MetafieldEdgeQuery> {
        MetafieldEdgeQuery(StringBuilder b) { super(b); }
        public MetafieldEdgeQuery node(MetafieldQueryDefinition d) { return select("node", () -> d.define(new MetafieldQuery(builder))); }
    }

    @FunctionalInterface public interface MetafieldQueryDefinition { void define(MetafieldQuery q); }

    public static class MetafieldQuery extends Query<MetafieldQuery> {
        MetafieldQuery(StringBuilder b) { super(b); select("id"); }
        public MetafieldQuery namespace() { return select("namespace"); }
        public MetafieldQuery key() { return select("key"); }
        public MetafieldQuery value() { return select("value"); }
    }

    // ---------------------------------------------------------------- selling plans

    @FunctionalInterface public interface SellingPlanGroupConnectionQueryDefinition { void define(SellingPlanGroupConnectionQuery q); }

    public static class SellingPlanGroupConnectionQuery extends Query<SellingPlanGroupConnectionQuery> {
        SellingPlanGroupConnectionQuery(StringBuilder b) { super(b); }
        public SellingPlanGroupConnectionQuery edges(SellingPlanGroupEdgeQueryDefinition d) { return select("edges", () -> d.define(new SellingPlanGroupEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanGroupEdgeQueryDefinition { void define(SellingPlanGroupEdgeQuery q); }

    public static class SellingPlanGroupEdgeQuery extends Query<SellingPlanGroupEdgeQuery> {
        SellingPlanGroupEdgeQuery(StringBuilder b) { super(b); }
        public SellingPlanGroupEdgeQuery node(SellingPlanGroupQueryDefinition d) { return select("node", () -> d.define(new SellingPlanGroupQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanGroupQueryDefinition { void define(SellingPlanGroupQuery q); }

    public static class SellingPlanGroupQuery extends Query<SellingPlanGroupQuery> {
        SellingPlanGroupQuery(StringBuilder b) { super(b); }
        public SellingPlanGroupQuery name() { return select("name"); }
        public SellingPlanGroupQuery options(SellingPlanGroupOptionQueryDefinition d) { return select("options", () -> d.define(new SellingPlanGroupOptionQuery(builder))); }
        public SellingPlanGroupQuery sellingPlans(SellingPlansArgumentsDefinition a, SellingPlanConnectionQueryDefinition d) {
            return select("sellingPlans", () -> a.define(new SellingPlansArguments(builder)), () -> d.define(new SellingPlanConnectionQuery(builder)));
        }

        @FunctionalInterface public interface SellingPlansArgumentsDefinition { void define(SellingPlansArguments a); }

        public static class SellingPlansArguments extends Arguments {
            SellingPlansArguments(StringBuilder b) { super(b); }
            public SellingPlansArguments first(Integer value) { add("first", value); return this; }
        }
    }

    @FunctionalInterface public interface SellingPlanGroupOptionQueryDefinition { void define(SellingPlanGroupOptionQuery q); }

    public static class SellingPlanGroupOptionQuery extends Query<SellingPlanGroupOptionQuery> {
        SellingPlanGroupOptionQuery(StringBuilder b) { super(b); }
        public SellingPlanGroupOptionQuery name() { return select("name"); }
        public SellingPlanGroupOptionQuery values() { return select("values"); }
    }

    @FunctionalInterface public interface SellingPlanConnectionQueryDefinition { void define(SellingPlanConnectionQuery q); }

    public static class SellingPlanConnectionQuery extends Query<SellingPlanConnectionQuery> {
        SellingPlanConnectionQuery(StringBuilder b) { super(b); }
        public SellingPlanConnectionQuery edges(SellingPlanEdgeQueryDefinition d) { return select("edges", () -> d.define(new SellingPlanEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanEdgeQueryDefinition { void define(SellingPlanEdgeQuery q); }

    public static class SellingPlanEdgeQuery extends Query<SellingPlanEdgeQuery> {
        SellingPlanEdgeQuery(StringBuilder b) { super(b); }
        public SellingPlanEdgeQuery node(SellingPlanQueryDefinition d) { return select("node", () -> d.define(new SellingPlanQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanQueryDefinition { void define(SellingPlanQuery q); }

    public static class SellingPlanQuery extends Query<SellingPlanQuery> {
        SellingPlanQuery(StringBuilder b) { super(b); select("id"); }
        public SellingPlanQuery id() { return select("id"); }
        public SellingPlanQuery name() { return select("name"); }
        public SellingPlanQuery options(SellingPlanOptionQueryDefinition d) { return select("options", () -> d.define(new SellingPlanOptionQuery(builder))); }
        public SellingPlanQuery priceAdjustments(SellingPlanPriceAdjustmentQueryDefinition d) { return select("priceAdjustments", () -> d.define(new SellingPlanPriceAdjustmentQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanOptionQueryDefinition { void define(SellingPlanOptionQuery q); }

    public static class SellingPlanOptionQuery extends Query<SellingPlanOptionQuery> {
        SellingPlanOptionQuery(StringBuilder b) { super(b); }
        public SellingPlanOptionQuery name() { return select("name"); }
        public SellingPlanOptionQuery value() { return select("value"); }
    }

    @FunctionalInterface public interface SellingPlanPriceAdjustmentQueryDefinition { void define(SellingPlanPriceAdjustmentQuery q); }

    public static class SellingPlanPriceAdjustmentQuery extends Query<SellingPlanPriceAdjustmentQuery> {
        SellingPlanPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanPriceAdjustmentQuery adjustmentValue(SellingPlanPriceAdjustmentValueQueryDefinition d) {
            return select("adjustmentValue", () -> d.define(new SellingPlanPriceAdjustmentValueQuery(builder)));
        }
    }

    @FunctionalInterface public interface SellingPlanPriceAdjustmentValueQueryDefinition { void define(SellingPlanPriceAdjustmentValueQuery q); }

    public static class SellingPlanPriceAdjustmentValueQuery extends Query<SellingPlanPriceAdjustmentValueQuery> {
        SellingPlanPriceAdjustmentValueQuery(StringBuilder b) { super(b); select("__typename"); }
        public SellingPlanPriceAdjustmentValueQuery onSellingPlanFixedAmountPriceAdjustment(SellingPlanFixedAmountPriceAdjustmentQueryDefinition d) {
            return on("SellingPlanFixedAmountPriceAdjustment", () -> d.define(new SellingPlanFixedAmountPriceAdjustmentQuery(builder)));
        }
        public SellingPlanPriceAdjustmentValueQuery onSellingPlanFixedPriceAdjustment(SellingPlanFixedPriceAdjustmentQueryDefinition d) {
            return on("SellingPlanFixedPriceAdjustment", () -> d.define(new SellingPlanFixedPriceAdjustmentQuery(builder)));
        }
        public SellingPlanPriceAdjustmentValueQuery onSellingPlanPercentagePriceAdjustment(SellingPlanPercentagePriceAdjustmentQueryDefinition d) {
            return on("SellingPlanPercentagePriceAdjustment", () -> d.define(new SellingPlanPercentagePriceAdjustmentQuery(builder)));
        }
    }

    @FunctionalInterface public interface SellingPlanFixedAmountPriceAdjustmentQueryDefinition { void define(SellingPlanFixedAmountPriceAdjustmentQuery q); }

    public static class SellingPlanFixedAmountPriceAdjustmentQuery extends Query<SellingPlanFixedAmountPriceAdjustmentQuery> {
        SellingPlanFixedAmountPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanFixedAmountPriceAdjustmentQuery adjustmentAmount(MoneyV2QueryDefinition d) { return select("adjustmentAmount", () -> d.define(new MoneyV2Query(builder))); }
    }

    @FunctionalInterface public interface SellingPlanFixedPriceAdjustmentQueryDefinition { void define(SellingPlanFixedPriceAdjustmentQuery q); }

    public static class SellingPlanFixedPriceAdjustmentQuery extends Query<SellingPlanFixedPriceAdjustmentQuery> {
        SellingPlanFixedPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanFixedPriceAdjustmentQuery price(MoneyV2QueryDefinition d) { return select("price", () -> d.define(new MoneyV2Query(builder))); }
    }

    @FunctionalInterface public interface SellingPlanPercentagePriceAdjustmentQueryDefinition { void define(SellingPlanPercentagePriceAdjustmentQuery q); }

    public static class SellingPlanPercentagePriceAdjustmentQuery extends Query<SellingPlanPercentagePriceAdjustmentQuery> {
        SellingPlanPercentagePriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanPercentagePriceAdjustmentQuery adjustmentPercentage() { return select("adjustmentPercentage"); }
    }

    @FunctionalInterface public interface SellingPlanAllocationConnectionQueryDefinition { void define(SellingPlanAllocationConnectionQuery q); }

    public static class SellingPlanAllocationConnectionQuery extends Query<SellingPlanAllocationConnectionQuery> {
        SellingPlanAllocationConnectionQuery(StringBuilder b) { super(b); }
        public SellingPlanAllocationConnectionQuery edges(SellingPlanAllocationEdgeQueryDefinition d) { return select("edges", () -> d.define(new SellingPlanAllocationEdgeQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanAllocationEdgeQueryDefinition { void define(SellingPlanAllocationEdgeQuery q); }

    public static class SellingPlanAllocationEdgeQuery extends Query<SellingPlanAllocationEdgeQuery> {
        SellingPlanAllocationEdgeQuery(StringBuilder b) { super(b); }
        public SellingPlanAllocationEdgeQuery node(SellingPlanAllocationQueryDefinition d) { return select("node", () -> d.define(new SellingPlanAllocationQuery(builder))); }
    }

    @FunctionalInterface public interface SellingPlanAllocationQueryDefinition { void define(SellingPlanAllocationQuery q); }

    public static class SellingPlanAllocationQuery extends Query<SellingPlanAllocationQuery> {
        SellingPlanAllocationQuery(StringBuilder b) { super(b); }
        public SellingPlanAllocationQuery sellingPlan(SellingPlanQueryDefinition d) { return select("sellingPlan", () -> d.define(new SellingPlanQuery(builder))); }
        public SellingPlanAllocationQuery priceAdjustments(SellingPlanAllocationPriceAdjustmentQueryDefinition d) {
            return select("priceAdjustments", () -> d.define(new SellingPlanAllocationPriceAdjustmentQuery(builder)));
        }
    }

    @FunctionalInterface public interface SellingPlanAllocationPriceAdjustmentQueryDefinition { void define(SellingPlanAllocationPriceAdjustmentQuery q); }

    public static class SellingPlanAllocationPriceAdjustmentQuery extends Query<SellingPlanAllocationPriceAdjustmentQuery> {
        SellingPlanAllocationPriceAdjustmentQuery(StringBuilder b) { super(b); }
        public SellingPlanAllocationPriceAdjustmentQuery price(MoneyV2QueryDefinition d) { return select("price", () -> d.define(new MoneyV2Query(builder))); }
        public SellingPlanAllocationPriceAdjustmentQuery compareAtPrice(MoneyV2QueryDefinition d) { return select("compareAtPrice", () -> d.define(new MoneyV2Query(builder))); }
        public SellingPlanAllocationPriceAdjustmentQuery perDeliveryPrice(MoneyV2QueryDefinition d) { return select("perDeliveryPrice", () -> d.define(new MoneyV2Query(builder))); }
        public SellingPlanAllocationPriceAdjustmentQuery unitPrice(MoneyV2QueryDefinition d) { return select("unitPrice", () -> d.define(new MoneyV2Query(builder))); }
    }

    // ---------------------------------------------------------------- localization

    @FunctionalInterface public interface LocalizationQueryDefinition { void define(LocalizationQuery q); }

    public static class LocalizationQuery extends Query<LocalizationQuery> {
        LocalizationQuery(StringBuilder b) { super(b); }
        public LocalizationQuery availableCountries(CountryQueryDefinition d) { return select("availableCountries", () -> d.define(new CountryQuery(builder))); }
        public LocalizationQuery country(CountryQueryDefinition d) { return select("country", () -> d.define(new CountryQuery(builder))); }
    }

    @FunctionalInterface public interface CountryQueryDefinition { void define(CountryQuery q); }

    public static class CountryQuery extends Query<CountryQuery> {
        CountryQuery(StringBuilder b) { super(b); }
        public CountryQuery isoCode() { return select("isoCode"); }
        public CountryQuery name() { return select("name"); }
        public CountryQuery currency(CurrencyQueryDefinition d) { return select("currency", () -> d.define(new CurrencyQuery(builder))); }
    }

    @FunctionalInterface public interface CurrencyQueryDefinition { void define(CurrencyQuery q); }

    public static class CurrencyQuery extends Query<CurrencyQuery> {
        CurrencyQuery(StringBuilder b) { super(b); }
        public CurrencyQuery isoCode() { return select("isoCode"); }
        public CurrencyQuery name() { return select("name"); }
        public CurrencyQuery symbol() { return select("symbol"); }
    }

    // ---------------------------------------------------------------- input objects

    public static class CheckoutCreateInput extends InputObject {
        public CheckoutCreateInput setLineItems(List<CheckoutLineItemInput> lineItems) { set("lineItems", lineItems); return this; }
        public CheckoutCreateInput setEmail(String email) { set("email", email); return this; }
        public CheckoutCreateInput setShippingAddress(MailingAddressInput shippingAddress) { set("shippingAddress", shippingAddress); return this; }
        public CheckoutCreateInput setNote(String note) { set("note", note); return this; }
        public CheckoutCreateInput setCustomAttributes(List<AttributeInput> customAttributes) { set("customAttributes", customAttributes); return this; }
    }

    public static class CheckoutLineItemInput extends InputObject {
        public CheckoutLineItemInput(Integer quantity, ID variantId) { set("quantity", quantity); set("variantId", variantId); }
        public CheckoutLineItemInput setCustomAttributes(List<AttributeInput> customAttributes) { set("customAttributes", customAttributes); return this; }
    }

    public static class MailingAddressInput extends InputObject {
        public MailingAddressInput setFirstName(String v) { set("firstName", v); return this; }
        public MailingAddressInput setLastName(String v) { set("lastName", v); return this; }
        public MailingAddressInput setCompany(String v) { set("company", v); return this; }
        public MailingAddressInput setAddress1(String v) { set("address1", v); return this; }
        public MailingAddressInput setAddress2(String v) { set("address2", v); return this; }
        public MailingAddressInput setCity(String v) { set("city", v); return this; }
        public MailingAddressInput setProvince(String v) { set("province", v); return this; }
        public MailingAddressInput setCountry(String v) { set("country", v); return this; }
        public MailingAddressInput setZip(String v) { set("zip", v); return this; }
        public MailingAddressInput setPhone(String v) { set("phone", v); return this; }
    }

    public static class CheckoutAttributesUpdateV2Input extends InputObject {
        public CheckoutAttributesUpdateV2Input setNote(String note) { set("note", note); return this; }
        public CheckoutAttributesUpdateV2Input setCustomAttributes(List<AttributeInput> customAttributes) { set("customAttributes", customAttributes); return this; }
    }

    public static class MoneyInput extends InputObject {
        public MoneyInput(java.math.BigDecimal amount, CurrencyCode currencyCode) { set("amount", amount.toPlainString()); set("currencyCode", currencyCode); }
    }

    public static class CreditCardPaymentInputV2 extends InputObject {
        public CreditCardPaymentInputV2(MoneyInput paymentAmount, String idempotencyKey, MailingAddressInput billingAddress, String vaultId) {
            set("paymentAmount", paymentAmount); set("idempotencyKey", idempotencyKey); set("billingAddress", billingAddress); set("vaultId", vaultId);
        }
        public CreditCardPaymentInputV2 setTest(Boolean test) { set("test", test); return this; }
    }

    public static class CartInput extends InputObject {
        public CartInput setLines(List<CartLineInput> lines) { set("lines", lines); return this; }
        public CartInput setNote(String note) { set("note", note); return this; }
        public CartInput setAttributes(List<AttributeInput> attributes) { set("attributes", attributes); return this; }
        public CartInput setBuyerIdentity(CartBuyerIdentityInput buyerIdentity) { set("buyerIdentity", buyerIdentity); return this; }
        public CartInput setDiscountCodes(List<String> discountCodes) { set("discountCodes", discountCodes); return this; }
    }

    public static class CartLineInput extends InputObject {
        public CartLineInput(ID merchandiseId) { set("merchandiseId", merchandiseId); }
        public CartLineInput setQuantity(Integer quantity) { set("quantity", quantity); return this; }
        public CartLineInput setSellingPlanId(ID sellingPlanId) { set("sellingPlanId", sellingPlanId); return this; }
        public CartLineInput setAttributes(List<AttributeInput> attributes) { set("attributes", attributes); return this; }
    }

    public static class CartLineUpdateInput extends InputObject {
        public CartLineUpdateInput(ID id) { set("id", id); }
        public CartLineUpdateInput setQuantity(Integer quantity) { set("quantity", quantity); return this; }
        public CartLineUpdateInput setMerchandiseId(ID merchandiseId) { set("merchandiseId", merchandiseId); return this; }
        public CartLineUpdateInput setSellingPlanId(ID sellingPlanId) { set("sellingPlanId", sellingPlanId); return this; }
        public CartLineUpdateInput setAttributes(List<AttributeInput> attributes) { set("attributes", attributes); return this; }
    }

    public static class AttributeInput extends InputObject {
        public AttributeInput(String key, String value) { set("key", key); set("value", value); }
    }

    public static class CartBuyerIdentityInput extends InputObject {
        public CartBuyerIdentityInput setEmail(String email) { set("email", email); return this; }
        public CartBuyerIdentityInput setPhone(String phone) { set("phone", phone); return this; }
        public CartBuyerIdentityInput setCustomerAccessToken(String customerAccessToken) { set("customerAccessToken", customerAccessToken); return this; }
        public CartBuyerIdentityInput setCountryCode(CountryCode countryCode) { set("countryCode", countryCode); return this; }
    }

    public static class CustomerCreateInput extends InputObject {
        public CustomerCreateInput(String email, String password) { set("email", email); set("password", password); }
        public CustomerCreateInput setFirstName(String firstName) { set("firstName", firstName); return this; }
        public CustomerCreateInput setLastName(String lastName) { set("lastName", lastName); return this; }
        public CustomerCreateInput setPhone(String phone) { set("phone", phone); return this; }
    }

    public static class CustomerAccessTokenCreateInput extends InputObject {
        public CustomerAccessTokenCreateInput(String email, String password) { set("email", email); set("password", password); }
    }

    public static class CustomerUpdateInput extends InputObject {
        public CustomerUpdateInput setFirstName(String firstName) { set("firstName", firstName); return this; }
        public CustomerUpdateInput setLastName(String lastName) { set("lastName", lastName); return this; }
        public CustomerUpdateInput setEmail(String email) { set("email", email); return this; }
        public CustomerUpdateInput setPhone(String phone) { set("phone", phone); return this; }
        public CustomerUpdateInput setPassword(String password) { set("password", password); return this; }
    }

    public static class ImageTransformInput extends InputObject {
        public ImageTransformInput setCrop(CropRegion crop) { set("crop", crop); return this; }
        public ImageTransformInput setScale(Integer scale) { set("scale", scale); return this; }
        public ImageTransformInput setMaxHeight(Integer maxHeight) { set("maxHeight", maxHeight); return this; }
        public ImageTransformInput setMaxWidth(Integer maxWidth) { set("maxWidth", maxWidth); return this; }
    }

    // ---------------------------------------------------------------- enums

    public enum CropRegion {
        BOTTOM, CENTER, LEFT, RIGHT, TOP, UNKNOWN_VALUE;

        /**
         * A null value gives UNKNOWN_VALUE in this stub, because name().equals(null) is false for
         * every constant; the SDK's generated enums return null for null.
         */
        public static CropRegion fromGraphQl(String value) {
            for (CropRegion v : values()) if (v.name().equals(value)) return v;
            return UNKNOWN_VALUE;
        }
    }

    /** ISO 3166-1 alpha-2 codes, plus the extra codes the Storefront API uses (AC, AN, TA, XK, ZZ). */
    public enum CountryCode {
        AC, AD, AE, AF, AG, AI, AL, AM, AN, AO, AQ, AR, AS, AT, AU, AW, AX, AZ,
        BA, BB, BD, BE, BF, BG, BH, BI, BJ, BL, BM, BN, BO, BQ, BR, BS, BT, BV, BW, BY, BZ,
        CA, CC, CD, CF, CG, CH, CI, CK, CL, CM, CN, CO, CR, CU, CV, CW, CX, CY, CZ,
        DE, DJ, DK, DM, DO, DZ, EC, EE, EG, EH, ER, ES, ET, FI, FJ, FK, FM, FO, FR,
        GA, GB, GD, GE, GF, GG, GH, GI, GL, GM, GN, GP, GQ, GR, GS, GT, GU, GW, GY,
        HK, HM, HN, HR, HT, HU, ID, IE, IL, IM, IN, IO, IQ, IR, IS, IT, JE, JM, JO, JP,
        KE, KG, KH, KI, KM, KN, KP, KR, KW, KY, KZ, LA, LB, LC, LI, LK, LR, LS, LT, LU, LV, LY,
        MA, MC, MD, ME, MF, MG, MH, MK, ML, MM, MN, MO, MP, MQ, MR, MS, MT, MU, MV, MW, MX, MY, MZ,
        NA, NC, NE, NF, NG, NI, NL, NO, NP, NR, NU, NZ, OM, PA, PE, PF, PG, PH, PK, PL, PM, PN, PR, PS, PT, PW, PY,
        QA, RE, RO, RS, RU, RW, SA, SB, SC, SD, SE, SG, SH, SI, SJ, SK, SL, SM, SN, SO, SR, SS, ST, SV, SX, SY, SZ,
        TA, TC, TD, TF, TG, TH, TJ, TK, TL, TM, TN, TO, TR, TT, TV, TW, TZ, UA, UG, UM, US, UY, UZ,
        VA, VC, VE, VG, VI, VN, VU, WF, WS, XK, YE, YT, ZA, ZM, ZW, ZZ,
        UNKNOWN_VALUE;

        /**
         * A null value gives UNKNOWN_VALUE in this stub, because no name() equals null; the SDK's
         * generated enums return null for null.
         */
        public static CountryCode fromGraphQl(String value) {
            for (CountryCode v : values()) if (v.name().equals(value)) return v;
            return UNKNOWN_VALUE;
        }
    }

    /** ISO 4217 currency codes. */
    public enum CurrencyCode {
        AED, AFN, ALL, AMD, ANG, AOA, ARS, AUD, AWG, AZN, BAM, BBD, BDT, BGN, BHD, BIF, BMD, BND, BOB, BOV,
        BRL, BSD, BTN, BWP, BYN, BZD, CAD, CDF, CHE, CHF, CHW, CLF, CLP, CNY, COP, COU, CRC, CUC, CUP, CVE,
        CZK, DJF, DKK, DOP, DZD, EGP, ERN, ETB, EUR, FJD, FKP, GBP, GEL, GHS, GIP, GMD, GNF, GTQ, GYD, HKD,
        HNL, HRK, HTG, HUF, IDR, ILS, INR, IQD, IRR, ISK, JMD, JOD, JPY, KES, KGS, KHR, KMF, KPW, KRW, KWD,
        KYD, KZT, LAK, LBP, LKR, LRD, LSL, LYD, MAD, MDL, MGA, MKD, MMK, MNT, MOP, MRU, MUR, MVR, MWK, MXN,
        MXV, MYR, MZN, NAD, NGN, NIO, NOK, NPR, NZD, OMR, PAB, PEN, PGK, PHP, PKR, PLN, PYG, QAR, RON, RSD,
        RUB, RWF, SAR, SBD, SCR, SDG, SEK, SGD, SHP, SLE, SLL, SOS, SRD, SSP, STN, SVC, SYP, SZL, THB, TJS,
        TMT, TND, TOP, TRY, TTD, TWD, TZS, UAH, UGX, USD, USN, UYI, UYU, UYW, UZS, VED, VES, VND, VUV, WST,
        XAF, XAG, XAU, XBA, XBB, XBC, XBD, XCD, XCG, XDR, XOF, XPD, XPF, XPT, XSU, XTS, XUA, XXX, YER, ZAR,
        ZMW, ZWG, ZWL,
        UNKNOWN_VALUE;

        /**
         * A null value gives UNKNOWN_VALUE in this stub, because no name() equals null; the SDK's
         * generated enums return null for null.
         */
        public static CurrencyCode fromGraphQl(String value) {
            for (CurrencyCode v : values()) if (v.name().equals(value)) return v;
            return UNKNOWN_VALUE;
        }
    }

    // ---------------------------------------------------------------- responses: roots

    public static class QueryRoot extends AbstractResponse {
        public QueryRoot(JSONObject json) { super(json); }
        public Cart getCart() { return object("cart", Cart::new); }
        public Node getNode() { return object("node", Storefront::node); }
        /** One entry per requested id; an id that matched nothing gives a null entry. */
        public List<Node> getNodes() { return list("nodes", Storefront::node); }
        public Localization getLocalization() { return object("localization", Localization::new); }
        /** The customer the access token belongs to; null for an unknown or expired token. */
        public Customer getCustomer() { return object("customer", Customer::new); }
        public Product getProductByHandle() { return object("productByHandle", Product::new); }
        public Collection getCollectionByHandle() { return object("collectionByHandle", Collection::new); }
        public Shop getShop() { return object("shop", Shop::new); }
    }

    public static class Mutation extends AbstractResponse {
        public Mutation(JSONObject json) { super(json); }
        public CartCreatePayload getCartCreate() { return object("cartCreate", CartCreatePayload::new); }
        public CartLinesAddPayload getCartLinesAdd() { return object("cartLinesAdd", CartLinesAddPayload::new); }
        public CartLinesUpdatePayload getCartLinesUpdate() { return object("cartLinesUpdate", CartLinesUpdatePayload::new); }
        public CartLinesRemovePayload getCartLinesRemove() { return object("cartLinesRemove", CartLinesRemovePayload::new); }
        public CartBuyerIdentityUpdatePayload getCartBuyerIdentityUpdate() { return object("cartBuyerIdentityUpdate", CartBuyerIdentityUpdatePayload::new); }
        public CustomerCreatePayload getCustomerCreate() { return object("customerCreate", CustomerCreatePayload::new); }
        public CustomerAccessTokenCreatePayload getCustomerAccessTokenCreate() { return object("customerAccessTokenCreate", CustomerAccessTokenCreatePayload::new); }
        public CustomerUpdatePayload getCustomerUpdate() { return object("customerUpdate", CustomerUpdatePayload::new); }
        public CheckoutCreatePayload getCheckoutCreate() { return object("checkoutCreate", CheckoutCreatePayload::new); }
        public CheckoutLineItemsReplacePayload getCheckoutLineItemsReplace() { return object("checkoutLineItemsReplace", CheckoutLineItemsReplacePayload::new); }
        public CheckoutShippingAddressUpdateV2Payload getCheckoutShippingAddressUpdateV2() { return object("checkoutShippingAddressUpdateV2", CheckoutShippingAddressUpdateV2Payload::new); }
        public CheckoutShippingLineUpdatePayload getCheckoutShippingLineUpdate() { return object("checkoutShippingLineUpdate", CheckoutShippingLineUpdatePayload::new); }
        public CheckoutDiscountCodeApplyV2Payload getCheckoutDiscountCodeApplyV2() { return object("checkoutDiscountCodeApplyV2", CheckoutDiscountCodeApplyV2Payload::new); }
        public CheckoutDiscountCodeRemovePayload getCheckoutDiscountCodeRemove() { return object("checkoutDiscountCodeRemove", CheckoutDiscountCodeRemovePayload::new); }
        public CheckoutGiftCardsAppendPayload getCheckoutGiftCardsAppend() { return object("checkoutGiftCardsAppend", CheckoutGiftCardsAppendPayload::new); }
        public CheckoutGiftCardRemoveV2Payload getCheckoutGiftCardRemoveV2() { return object("checkoutGiftCardRemoveV2", CheckoutGiftCardRemoveV2Payload::new); }
        public CheckoutEmailUpdateV2Payload getCheckoutEmailUpdateV2() { return object("checkoutEmailUpdateV2", CheckoutEmailUpdateV2Payload::new); }
        public CheckoutAttributesUpdateV2Payload getCheckoutAttributesUpdateV2() { return object("checkoutAttributesUpdateV2", CheckoutAttributesUpdateV2Payload::new); }
        public CheckoutCompleteWithCreditCardV2Payload getCheckoutCompleteWithCreditCardV2() { return object("checkoutCompleteWithCreditCardV2", CheckoutCompleteWithCreditCardV2Payload::new); }
        public CheckoutCompleteFreePayload getCheckoutCompleteFree() { return object("checkoutCompleteFree", CheckoutCompleteFreePayload::new); }
    }

    public static class CustomerCreatePayload extends AbstractResponse {
        public CustomerCreatePayload(JSONObject json) { super(json); }
        public Customer getCustomer() { return object("customer", Customer::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerAccessTokenCreatePayload extends AbstractResponse {
        public CustomerAccessTokenCreatePayload(JSONObject json) { super(json); }
        public CustomerAccessToken getCustomerAccessToken() { return object("customerAccessToken", CustomerAccessToken::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerUpdatePayload extends AbstractResponse {
        public CustomerUpdatePayload(JSONObject json) { super(json); }
        public Customer getCustomer() { return object("customer", Customer::new); }
        /** A new token when the password changed (the old ones no longer work). */
        public CustomerAccessToken getCustomerAccessToken() { return object("customerAccessToken", CustomerAccessToken::new); }
        public List<CustomerUserError> getCustomerUserErrors() { return list("customerUserErrors", CustomerUserError::new); }
    }

    public static class CustomerAccessToken extends AbstractResponse {
        public CustomerAccessToken(JSONObject json) { super(json); }
        public String getAccessToken() { return string("accessToken"); }
        /** The DateTime scalar as text, e.g. "2025-03-01T10:00:00Z". */
        public String getExpiresAt() { return string("expiresAt"); }
    }

    public static class CustomerUserError extends AbstractResponse {
        public CustomerUserError(JSONObject json) { super(json); }
        public List<String> getField() { return strings("field"); }
        public String getMessage() { return string("message"); }
        public String getCode() { return string("code"); }
    }

    public static class CartCreatePayload extends AbstractResponse {
        public CartCreatePayload(JSONObject json) { super(json); }
        public Cart getCart() { return object("cart", Cart::new); }
        public List<CartUserError> getUserErrors() { return list("userErrors", CartUserError::new); }
    }

    public static class CartLinesAddPayload extends AbstractResponse {
        public CartLinesAddPayload(JSONObject json) { super(json); }
        public Cart getCart() { return object("cart", Cart::new); }
        public List<CartUserError> getUserErrors() { return list("userErrors", CartUserError::new); }
    }

    public static class CartLinesUpdatePayload extends AbstractResponse {
        public CartLinesUpdatePayload(JSONObject json) { super(json); }
        public Cart getCart() { return object("cart", Cart::new); }
        public List<CartUserError> getUserErrors() { return list("userErrors", CartUserError::new); }
    }

    public static class CartLinesRemovePayload extends AbstractResponse {
        public CartLinesRemovePayload(JSONObject json) { super(json); }
        public Cart getCart() { return object("cart", Cart::new); }
        public List<CartUserError> getUserErrors() { return list("userErrors", CartUserError::new); }
    }

    public static class CartBuyerIdentityUpdatePayload extends AbstractResponse {
        public CartBuyerIdentityUpdatePayload(JSONObject json) { super(json); }
        public Cart getCart() { return object("cart", Cart::new); }
        public List<CartUserError> getUserErrors() { return list("userErrors", CartUserError::new); }
    }

    public static class CartUserError extends AbstractResponse {
        public CartUserError(JSONObject json) { super(json); }
        public List<String> getField() { return strings("field"); }
        public String getMessage() { return string("message"); }
        public String getCode() { return string("code"); }
    }

    // ---------------------------------------------------------------- responses: abstract types

    /** An object with a global id, resolved by {@code __typename}. */
    public interface Node { ID getId(); }

    /** What a cart line buys (only product variants in this API version). */
    public interface Merchandise {}

    public interface CartDiscountAllocation { MoneyV2 getDiscountedAmount(); }

    private static Node node(JSONObject json) {
        switch (json.optString("__typename")) {
            case "ProductVariant": return new ProductVariant(json);
            case "Product": return new Product(json);
            case "Collection": return new Collection(json);
            case "Checkout": return new Checkout(json);
            case "Order": return new Order(json);
            case "Payment": return new Payment(json);
            default: return new UnknownNode(json);
        }
    }

    private static Merchandise merchandise(JSONObject json) {
        // Any __typename other than ProductVariant gives null in this stub. The SDK's generated
        // code instead wraps an unrecognised type in an unknown-type object.
        return "ProductVariant".equals(json.optString("__typename")) ? new ProductVariant(json) : null;
    }

    private static CartDiscountAllocation discountAllocation(JSONObject json) {
        switch (json.optString("__typename")) {
            case "CartAutomaticDiscountAllocation": return new CartAutomaticDiscountAllocation(json);
            case "CartCodeDiscountAllocation": return new CartCodeDiscountAllocation(json);
            case "CartCustomDiscountAllocation": return new CartCustomDiscountAllocation(json);
            // An unrecognised or missing __typename gives null here, so the list from
            // getDiscountAllocations can hold null entries. The SDK's generated code gives an
            // unknown-type object instead.
            default: return null;
        }
    }

    /** A node of a type this stand-in has no class for. */
    public static class UnknownNode extends AbstractResponse implements Node {
        public UnknownNode(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
    }

    // ---------------------------------------------------------------- responses: cart

    public static class Cart extends AbstractResponse {
        public Cart(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getCheckoutUrl() { return string("checkoutUrl"); }
        public String getNote() { return string("note"); }
        public List<Attribute> getAttributes() { return list("attributes", Attribute::new); }
        public List<CartDiscountCode> getDiscountCodes() { return list("discountCodes", CartDiscountCode::new); }
        public CartBuyerIdentity getBuyerIdentity() { return object("buyerIdentity", CartBuyerIdentity::new); }
        public CartEstimatedCost getEstimatedCost() { return object("estimatedCost", CartEstimatedCost::new); }
        public CartLineConnection getLines() { return object("lines", CartLineConnection::new); }
    }

    public static class Attribute extends AbstractResponse {
        public Attribute(JSONObject json) { super(json); }
        public String getKey() { return string("key"); }
        public String getValue() { return string("value"); }
    }

    public static class CartDiscountCode extends AbstractResponse {
        public CartDiscountCode(JSONObject json) { super(json); }
        public String getCode() { return string("code"); }
        public Boolean getApplicable() { return bool("applicable"); }
    }

    public static class CartBuyerIdentity extends AbstractResponse {
        public CartBuyerIdentity(JSONObject json) { super(json); }
        public String getEmail() { return string("email"); }
        public String getPhone() { return string("phone"); }
        public CountryCode getCountryCode() { return enumValue("countryCode", CountryCode::fromGraphQl); }
        public Customer getCustomer() { return object("customer", Customer::new); }
    }

    public static class Customer extends AbstractResponse {
        public Customer(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getEmail() { return string("email"); }
        public String getFirstName() { return string("firstName"); }
        public String getLastName() { return string("lastName"); }
        public String getPhone() { return string("phone"); }
        public OrderConnection getOrders() { return object("orders", OrderConnection::new); }
    }

    public static class OrderConnection extends AbstractResponse {
        public OrderConnection(JSONObject json) { super(json); }
        public List<OrderEdge> getEdges() { return list("edges", OrderEdge::new); }
        public PageInfo getPageInfo() { return object("pageInfo", PageInfo::new); }
    }

    public static class PageInfo extends AbstractResponse {
        public PageInfo(JSONObject json) { super(json); }
        public Boolean getHasNextPage() { return bool("hasNextPage"); }
        public Boolean getHasPreviousPage() { return bool("hasPreviousPage"); }
    }

    public static class OrderEdge extends AbstractResponse {
        public OrderEdge(JSONObject json) { super(json); }
        public String getCursor() { return string("cursor"); }
        public Order getNode() { return object("node", Order::new); }
    }

    public static class CartEstimatedCost extends AbstractResponse {
        public CartEstimatedCost(JSONObject json) { super(json); }
        public MoneyV2 getSubtotalAmount() { return object("subtotalAmount", MoneyV2::new); }
        public MoneyV2 getTotalAmount() { return object("totalAmount", MoneyV2::new); }
        public MoneyV2 getTotalTaxAmount() { return object("totalTaxAmount", MoneyV2::new); }
        public MoneyV2 getTotalDutyAmount() { return object("totalDutyAmount", MoneyV2::new); }
    }

    public static class MoneyV2 extends AbstractResponse {
        public MoneyV2(JSONObject json) { super(json); }
        /** The Decimal scalar as text, e.g. "19.99". */
        public String getAmount() { return string("amount"); }
        public CurrencyCode getCurrencyCode() { return enumValue("currencyCode", CurrencyCode::fromGraphQl); }
    }

    public static class CartLineConnection extends AbstractResponse {
        public CartLineConnection(JSONObject json) { super(json); }
        public List<CartLineEdge> getEdges() { return list("edges", CartLineEdge::new); }
    }

    public static class CartLineEdge extends AbstractResponse {
        public CartLineEdge(JSONObject json) { super(json); }
        public CartLine getNode() { return object("node", CartLine::new); }
    }

    public static class CartLine extends AbstractResponse {
        public CartLine(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public Integer getQuantity() { return integer("quantity"); }
        public Merchandise getMerchandise() { return object("merchandise", Storefront::merchandise); }
        public List<Attribute> getAttributes() { return list("attributes", Attribute::new); }
        public List<CartDiscountAllocation> getDiscountAllocations() { return list("discountAllocations", Storefront::discountAllocation); }
        public SellingPlanAllocation getSellingPlanAllocation() { return object("sellingPlanAllocation", SellingPlanAllocation::new); }
    }

    public static class CartAutomaticDiscountAllocation extends AbstractResponse implements CartDiscountAllocation {
        public CartAutomaticDiscountAllocation(JSONObject json) { super(json); }
        public MoneyV2 getDiscountedAmount() { return object("discountedAmount", MoneyV2::new); }
        public String getTitle() { return string("title"); }
    }

    public static class CartCodeDiscountAllocation extends AbstractResponse implements CartDiscountAllocation {
        public CartCodeDiscountAllocation(JSONObject json) { super(json); }
        public MoneyV2 getDiscountedAmount() { return object("discountedAmount", MoneyV2::new); }
    }

    public static class CartCustomDiscountAllocation extends AbstractResponse implements CartDiscountAllocation {
        public CartCustomDiscountAllocation(JSONObject json) { super(json); }
        public MoneyV2 getDiscountedAmount() { return object("discountedAmount", MoneyV2::new); }
    }

    public static class SellingPlanAllocation extends AbstractResponse {
        public SellingPlanAllocation(JSONObject json) { super(json); }
        public SellingPlan getSellingPlan() { return object("sellingPlan", SellingPlan::new); }
        public List<SellingPlanAllocationPriceAdjustment> getPriceAdjustments() { return list("priceAdjustments", SellingPlanAllocationPriceAdjustment::new); }
    }

    public static class SellingPlanAllocationPriceAdjustment extends AbstractResponse {
        public SellingPlanAllocationPriceAdjustment(JSONObject json) { super(json); }
        public MoneyV2 getPrice() { return object("price", MoneyV2::new); }
    }

    public static class SellingPlan extends AbstractResponse {
        public SellingPlan(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getName() { return string("name"); }
        public List<SellingPlanOption> getOptions() { return list("options", SellingPlanOption::new); }
    }

    public static class SellingPlanOption extends AbstractResponse {
        public SellingPlanOption(JSONObject json) { super(json); }
        public String getName() { return string("name"); }
        public String getValue() { return string("value"); }
    }

    public static class SellingPlanGroupConnection extends AbstractResponse {
        public SellingPlanGroupConnection(JSONObject json) { super(json); }
        public List<SellingPlanGroupEdge> getEdges() { return list("edges", SellingPlanGroupEdge::new); }
    }

    public static class SellingPlanGroupEdge extends AbstractResponse {
        public SellingPlanGroupEdge(JSONObject json) { super(json); }
        public SellingPlanGroup getNode() { return object("node", SellingPlanGroup::new); }
    }

    public static class SellingPlanGroup extends AbstractResponse {
        public SellingPlanGroup(JSONObject json) { super(json); }
        public String getName() { return string("name"); }
        public SellingPlanConnection getSellingPlans() { return object("sellingPlans", SellingPlanConnection::new); }
    }

    public static class SellingPlanConnection extends AbstractResponse {
        public SellingPlanConnection(JSONObject json) { super(json); }
        public List<SellingPlanEdge> getEdges() { return list("edges", SellingPlanEdge::new); }
    }

    public static class SellingPlanEdge extends AbstractResponse {
        public SellingPlanEdge(JSONObject json) { super(json); }
        public SellingPlan getNode() { return object("node", SellingPlan::new); }
    }

    // ---------------------------------------------------------------- responses: products and other nodes

    public static class ProductVariant extends AbstractResponse implements Node, Merchandise {
        public ProductVariant(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getTitle() { return string("title"); }
        public String getSku() { return string("sku"); }
        public Boolean getAvailableForSale() { return bool("availableForSale"); }
        public Boolean getCurrentlyNotInStock() { return bool("currentlyNotInStock"); }
        public Integer getQuantityAvailable() { return integer("quantityAvailable"); }
        public MoneyV2 getPriceV2() { return object("priceV2", MoneyV2::new); }
        public MoneyV2 getCompareAtPriceV2() { return object("compareAtPriceV2", MoneyV2::new); }
        public List<SelectedOption> getSelectedOptions() { return list("selectedOptions", SelectedOption::new); }
        public Product getProduct() { return object("product", Product::new); }
        public Image getImage() { return object("image", Image::new); }
    }

    public static class Image extends AbstractResponse {
        public Image(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getUrl() { return string("url"); }
        public String getAltText() { return string("altText"); }
        public String getOriginalSrc() { return string("originalSrc"); }
    }

    public static class SelectedOption extends AbstractResponse {
        public SelectedOption(JSONObject json) { super(json); }
        public String getName() { return string("name"); }
        public String getValue() { return string("value"); }
    }

    public static class Product extends AbstractResponse implements Node {
        public Product(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getTitle() { return string("title"); }
        public String getHandle() { return string("handle"); }
        public String getProductType() { return string("productType"); }
        public Boolean getRequiresSellingPlan() { return bool("requiresSellingPlan"); }
        public String getVendor() { return string("vendor"); }
        public List<String> getTags() { return strings("tags"); }
        public Boolean getAvailableForSale() { return bool("availableForSale"); }
        public ProductVariantConnection getVariants() { return object("variants", ProductVariantConnection::new); }
        public MetafieldConnection getMetafields() { return object("metafields", MetafieldConnection::new); }
        public String getDescriptionHtml() { return string("descriptionHtml"); }
        public String getOnlineStoreUrl() { return string("onlineStoreUrl"); }
        public Image getFeaturedImage() { return object("featuredImage", Image::new); }
        public ImageConnection getImages() { return object("images", ImageConnection::new); }
        public List<ProductOption> getOptions() { return list("options", ProductOption::new); }
        public SellingPlanGroupConnection getSellingPlanGroups() { return object("sellingPlanGroups", SellingPlanGroupConnection::new); }
    }

    public static class ProductOption extends AbstractResponse {
        public ProductOption(JSONObject json) { super(json); }
        public String getName() { return string("name"); }
        public List<String> getValues() { return strings("values"); }
    }

    public static class ImageConnection extends AbstractResponse {
        public ImageConnection(JSONObject json) { super(json); }
        public List<ImageEdge> getEdges() { return list("edges", ImageEdge::new); }
    }

    public static class ImageEdge extends AbstractResponse {
        public ImageEdge(JSONObject json) { super(json); }
        public Image getNode() { return object("node", Image::new); }
    }

    public static class Collection extends AbstractResponse implements Node {
        public Collection(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getTitle() { return string("title"); }
        public ProductConnection getProducts() { return object("products", ProductConnection::new); }
    }

    public static class ProductConnection extends AbstractResponse {
        public ProductConnection(JSONObject json) { super(json); }
        public List<ProductEdge> getEdges() { return list("edges", ProductEdge::new); }
    }

    public static class ProductEdge extends AbstractResponse {
        public ProductEdge(JSONObject json) { super(json); }
        public Product getNode() { return object("node", Product::new); }
    }

    public static class MetafieldConnection extends AbstractResponse {
        public MetafieldConnection(JSONObject json) { super(json); }
        public List<MetafieldEdge> getEdges() { return list("edges", MetafieldEdge::new); }
    }

    public static class MetafieldEdge extends AbstractResponse {
        public MetafieldEdge(JSONObject json) { super(json); }
        public Metafield getNode() { return object("node", Metafield::new); }
    }

    public static class Metafield extends AbstractResponse {
        public Metafield(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getNamespace() { return string("namespace"); }
        public String getKey() { return string("key"); }
        public String getValue() { return string("value"); }
    }

    public static class ProductVariantConnection extends AbstractResponse {
        public ProductVariantConnection(JSONObject json) { super(json); }
        public List<ProductVariantEdge> getEdges() { return list("edges", ProductVariantEdge::new); }
    }

    public static class ProductVariantEdge extends AbstractResponse {
        public ProductVariantEdge(JSONObject json) { super(json); }
        public ProductVariant getNode() { return object("node", ProductVariant::new); }
    }

    public static class Checkout extends AbstractResponse implements Node {
        public Checkout(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getWebUrl() { return string("webUrl"); }
        public Boolean getReady() { return bool("ready"); }
        public Boolean getRequiresShipping() { return bool("requiresShipping"); }
        public String getEmail() { return string("email"); }
        public String getNote() { return string("note"); }
        public Boolean getTaxesIncluded() { return bool("taxesIncluded"); }
        /** The DateTime scalar as text; null while the checkout is not completed. */
        public String getCompletedAt() { return string("completedAt"); }
        public CurrencyCode getCurrencyCode() { return enumValue("currencyCode", CurrencyCode::fromGraphQl); }
        public MoneyV2 getTotalPriceV2() { return object("totalPriceV2", MoneyV2::new); }
        public MoneyV2 getPaymentDueV2() { return object("paymentDueV2", MoneyV2::new); }
        public MoneyV2 getTotalTaxV2() { return object("totalTaxV2", MoneyV2::new); }
        public MoneyV2 getSubtotalPriceV2() { return object("subtotalPriceV2", MoneyV2::new); }
        public MoneyV2 getLineItemsSubtotalPrice() { return object("lineItemsSubtotalPrice", MoneyV2::new); }
        public List<Attribute> getCustomAttributes() { return list("customAttributes", Attribute::new); }
        public List<AppliedGiftCard> getAppliedGiftCards() { return list("appliedGiftCards", AppliedGiftCard::new); }
        public Order getOrder() { return object("order", Order::new); }
        public List<DiscountAllocation> getShippingDiscountAllocations() { return list("shippingDiscountAllocations", DiscountAllocation::new); }
        public MailingAddress getShippingAddress() { return object("shippingAddress", MailingAddress::new); }
        public AvailableShippingRates getAvailableShippingRates() { return object("availableShippingRates", AvailableShippingRates::new); }
        public ShippingRate getShippingLine() { return object("shippingLine", ShippingRate::new); }
        public CheckoutLineItemConnection getLineItems() { return object("lineItems", CheckoutLineItemConnection::new); }
        public DiscountApplicationConnection getDiscountApplications() { return object("discountApplications", DiscountApplicationConnection::new); }
    }

    public static class CheckoutLineItemConnection extends AbstractResponse {
        public CheckoutLineItemConnection(JSONObject json) { super(json); }
        public List<CheckoutLineItemEdge> getEdges() { return list("edges", CheckoutLineItemEdge::new); }
    }

    public static class CheckoutLineItemEdge extends AbstractResponse {
        public CheckoutLineItemEdge(JSONObject json) { super(json); }
        public CheckoutLineItem getNode() { return object("node", CheckoutLineItem::new); }
    }

    public static class CheckoutLineItem extends AbstractResponse {
        public CheckoutLineItem(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getTitle() { return string("title"); }
        public Integer getQuantity() { return integer("quantity"); }
        public ProductVariant getVariant() { return object("variant", ProductVariant::new); }
        public List<Attribute> getCustomAttributes() { return list("customAttributes", Attribute::new); }
        public List<DiscountAllocation> getDiscountAllocations() { return list("discountAllocations", DiscountAllocation::new); }
    }

    public static class DiscountAllocation extends AbstractResponse {
        public DiscountAllocation(JSONObject json) { super(json); }
        public MoneyV2 getAllocatedAmount() { return object("allocatedAmount", MoneyV2::new); }
        public DiscountApplication getDiscountApplication() { return object("discountApplication", Storefront::discountApplication); }
    }

    /** A discount application, resolved by {@code __typename}. */
    public interface DiscountApplication { String getGraphQlTypeName(); }

    private static DiscountApplication discountApplication(JSONObject json) {
        switch (json.optString("__typename")) {
            case "DiscountCodeApplication": return new DiscountCodeApplication(json);
            case "AutomaticDiscountApplication": return new AutomaticDiscountApplication(json);
            case "ScriptDiscountApplication": return new ScriptDiscountApplication(json);
            default: return new UnknownDiscountApplication(json);
        }
    }

    public static class DiscountCodeApplication extends AbstractResponse implements DiscountApplication {
        public DiscountCodeApplication(JSONObject json) { super(json); }
        public String getGraphQlTypeName() { return "DiscountCodeApplication"; }
        public String getCode() { return string("code"); }
        public Boolean getApplicable() { return bool("applicable"); }
    }

    public static class AutomaticDiscountApplication extends AbstractResponse implements DiscountApplication {
        public AutomaticDiscountApplication(JSONObject json) { super(json); }
        public String getGraphQlTypeName() { return "AutomaticDiscountApplication"; }
        public String getTitle() { return string("title"); }
    }

    public static class ScriptDiscountApplication extends AbstractResponse implements DiscountApplication {
        public ScriptDiscountApplication(JSONObject json) { super(json); }
        public String getGraphQlTypeName() { return "ScriptDiscountApplication"; }
        public String getTitle() { return string("title"); }
    }

    public static class UnknownDiscountApplication extends AbstractResponse implements DiscountApplication {
        public UnknownDiscountApplication(JSONObject json) { super(json); }
        public String getGraphQlTypeName() { return string("__typename"); }
    }

    public static class DiscountApplicationConnection extends AbstractResponse {
        public DiscountApplicationConnection(JSONObject json) { super(json); }
        public List<DiscountApplicationEdge> getEdges() { return list("edges", DiscountApplicationEdge::new); }
    }

    public static class DiscountApplicationEdge extends AbstractResponse {
        public DiscountApplicationEdge(JSONObject json) { super(json); }
        public DiscountApplication getNode() { return object("node", Storefront::discountApplication); }
    }

    public static class AppliedGiftCard extends AbstractResponse {
        public AppliedGiftCard(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getLastCharacters() { return string("lastCharacters"); }
        public MoneyV2 getAmountUsedV2() { return object("amountUsedV2", MoneyV2::new); }
        public MoneyV2 getBalanceV2() { return object("balanceV2", MoneyV2::new); }
    }

    public static class MailingAddress extends AbstractResponse {
        public MailingAddress(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getFirstName() { return string("firstName"); }
        public String getLastName() { return string("lastName"); }
        public String getCompany() { return string("company"); }
        public String getAddress1() { return string("address1"); }
        public String getAddress2() { return string("address2"); }
        public String getCity() { return string("city"); }
        public String getProvince() { return string("province"); }
        public String getCountry() { return string("country"); }
        public String getZip() { return string("zip"); }
        public String getPhone() { return string("phone"); }
    }

    public static class AvailableShippingRates extends AbstractResponse {
        public AvailableShippingRates(JSONObject json) { super(json); }
        public Boolean getReady() { return bool("ready"); }
        public List<ShippingRate> getShippingRates() { return list("shippingRates", ShippingRate::new); }
    }

    public static class ShippingRate extends AbstractResponse {
        public ShippingRate(JSONObject json) { super(json); }
        public String getHandle() { return string("handle"); }
        public String getTitle() { return string("title"); }
        public MoneyV2 getPriceV2() { return object("priceV2", MoneyV2::new); }
    }

    public static class CheckoutUserError extends AbstractResponse {
        public CheckoutUserError(JSONObject json) { super(json); }
        public List<String> getField() { return strings("field"); }
        public String getMessage() { return string("message"); }
        public String getCode() { return string("code"); }
    }

    public static class Shop extends AbstractResponse {
        public Shop(JSONObject json) { super(json); }
        public String getName() { return string("name"); }
        public PaymentSettings getPaymentSettings() { return object("paymentSettings", PaymentSettings::new); }
    }

    public static class PaymentSettings extends AbstractResponse {
        public PaymentSettings(JSONObject json) { super(json); }
        public String getCardVaultUrl() { return string("cardVaultUrl"); }
        public CurrencyCode getCurrencyCode() { return enumValue("currencyCode", CurrencyCode::fromGraphQl); }
    }

    /** What every checkout mutation answers: the checkout and its user errors. */
    public abstract static class CheckoutPayload extends AbstractResponse {
        CheckoutPayload(JSONObject json) { super(json); }
        public Checkout getCheckout() { return object("checkout", Checkout::new); }
        public List<CheckoutUserError> getCheckoutUserErrors() { return list("checkoutUserErrors", CheckoutUserError::new); }
    }

    public static class CheckoutCreatePayload extends CheckoutPayload { public CheckoutCreatePayload(JSONObject json) { super(json); } }

    public static class CheckoutLineItemsReplacePayload extends CheckoutPayload { public CheckoutLineItemsReplacePayload(JSONObject json) { super(json); } }

    public static class CheckoutShippingAddressUpdateV2Payload extends CheckoutPayload { public CheckoutShippingAddressUpdateV2Payload(JSONObject json) { super(json); } }

    public static class CheckoutShippingLineUpdatePayload extends CheckoutPayload { public CheckoutShippingLineUpdatePayload(JSONObject json) { super(json); } }

    public static class CheckoutDiscountCodeApplyV2Payload extends CheckoutPayload { public CheckoutDiscountCodeApplyV2Payload(JSONObject json) { super(json); } }

    public static class CheckoutDiscountCodeRemovePayload extends CheckoutPayload { public CheckoutDiscountCodeRemovePayload(JSONObject json) { super(json); } }

    public static class CheckoutGiftCardsAppendPayload extends CheckoutPayload { public CheckoutGiftCardsAppendPayload(JSONObject json) { super(json); } }

    public static class CheckoutGiftCardRemoveV2Payload extends CheckoutPayload { public CheckoutGiftCardRemoveV2Payload(JSONObject json) { super(json); } }

    public static class CheckoutEmailUpdateV2Payload extends CheckoutPayload { public CheckoutEmailUpdateV2Payload(JSONObject json) { super(json); } }

    public static class CheckoutAttributesUpdateV2Payload extends CheckoutPayload { public CheckoutAttributesUpdateV2Payload(JSONObject json) { super(json); } }

    public static class CheckoutCompleteWithCreditCardV2Payload extends CheckoutPayload {
        public CheckoutCompleteWithCreditCardV2Payload(JSONObject json) { super(json); }
        public Payment getPayment() { return object("payment", Payment::new); }
    }

    public static class CheckoutCompleteFreePayload extends CheckoutPayload { public CheckoutCompleteFreePayload(JSONObject json) { super(json); } }

    public static class Order extends AbstractResponse implements Node {
        public Order(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getName() { return string("name"); }
        public Integer getOrderNumber() { return integer("orderNumber"); }
        /** The DateTime scalar as text. */
        public String getProcessedAt() { return string("processedAt"); }
        public MoneyV2 getTotalPriceV2() { return object("totalPriceV2", MoneyV2::new); }
        public OrderFinancialStatus getFinancialStatus() { return enumValue("financialStatus", OrderFinancialStatus::fromGraphQl); }
        public OrderFulfillmentStatus getFulfillmentStatus() { return enumValue("fulfillmentStatus", OrderFulfillmentStatus::fromGraphQl); }
        public String getStatusUrl() { return string("statusUrl"); }
        public String getCustomerUrl() { return string("customerUrl"); }
        public OrderLineItemConnection getLineItems() { return object("lineItems", OrderLineItemConnection::new); }
    }

    public enum OrderFinancialStatus {
        AUTHORIZED, PAID, PARTIALLY_PAID, PARTIALLY_REFUNDED, PENDING, REFUNDED, VOIDED, UNKNOWN_VALUE;

        /**
         * A null value gives UNKNOWN_VALUE in this stub, because no name() equals null; the SDK's
         * generated enums return null for null.
         */
        public static OrderFinancialStatus fromGraphQl(String value) {
            for (OrderFinancialStatus v : values()) if (v.name().equals(value)) return v;
            return UNKNOWN_VALUE;
        }
    }

    public enum OrderFulfillmentStatus {
        FULFILLED, IN_PROGRESS, ON_HOLD, OPEN, PARTIALLY_FULFILLED, PENDING_FULFILLMENT, RESTOCKED, SCHEDULED, UNFULFILLED, UNKNOWN_VALUE;

        /**
         * A null value gives UNKNOWN_VALUE in this stub, because no name() equals null; the SDK's
         * generated enums return null for null.
         */
        public static OrderFulfillmentStatus fromGraphQl(String value) {
            for (OrderFulfillmentStatus v : values()) if (v.name().equals(value)) return v;
            return UNKNOWN_VALUE;
        }
    }

    public static class OrderLineItemConnection extends AbstractResponse {
        public OrderLineItemConnection(JSONObject json) { super(json); }
        public List<OrderLineItemEdge> getEdges() { return list("edges", OrderLineItemEdge::new); }
    }

    public static class OrderLineItemEdge extends AbstractResponse {
        public OrderLineItemEdge(JSONObject json) { super(json); }
        public OrderLineItem getNode() { return object("node", OrderLineItem::new); }
    }

    public static class OrderLineItem extends AbstractResponse {
        public OrderLineItem(JSONObject json) { super(json); }
        public String getTitle() { return string("title"); }
        public Integer getQuantity() { return integer("quantity"); }
        public MoneyV2 getOriginalTotalPrice() { return object("originalTotalPrice", MoneyV2::new); }
        public ProductVariant getVariant() { return object("variant", ProductVariant::new); }
    }

    public static class Payment extends AbstractResponse implements Node {
        public Payment(JSONObject json) { super(json); }
        public ID getId() { return id("id"); }
        public String getIdempotencyKey() { return string("idempotencyKey"); }
        public String getNextActionUrl() { return string("nextActionUrl"); }
        public Boolean getReady() { return bool("ready"); }
        public String getErrorMessage() { return string("errorMessage"); }
        public Checkout getCheckout() { return object("checkout", Checkout::new); }
    }

    // ---------------------------------------------------------------- responses: localization

    public static class Localization extends AbstractResponse {
        public Localization(JSONObject json) { super(json); }
        public List<Country> getAvailableCountries() { return list("availableCountries", Country::new); }
        public Country getCountry() { return object("country", Country::new); }
    }

    public static class Country extends AbstractResponse {
        public Country(JSONObject json) { super(json); }
        public CountryCode getIsoCode() { return enumValue("isoCode", CountryCode::fromGraphQl); }
        public String getName() { return string("name"); }
        public Currency getCurrency() { return object("currency", Currency::new); }
    }

    public static class Currency extends AbstractResponse {
        public Currency(JSONObject json) { super(json); }
        public CurrencyCode getIsoCode() { return enumValue("isoCode", CurrencyCode::fromGraphQl); }
        public String getName() { return string("name"); }
        public String getSymbol() { return string("symbol"); }
    }
}
