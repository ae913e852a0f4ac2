/*
 * Wraps the Storefront cart API. Each public method builds one cart query or mutation, runs it on
 * the GraphClient only when the returned Single is subscribed, and turns the cart in the answer
 * into the app's Checkout through toCheckout. All the mutations go through mutate, which fails
 * first on GraphQL errors, then on cart user errors, then on a missing cart. Every call except
 * createCart works on the cart whose id is stored in the app's shared preferences. Each request
 * selects the same cart fields through CartSubscriptionQuery.
 */
package ecommerce.plobalapps.shopify.cart2.query;

import android.content.Context;
import android.text.TextUtils;

import com.shopify.buy3.GraphClient;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.checkoutquery.CartSubscriptionQuery;
import ecommerce.plobalapps.shopify.common.IDutility;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import ecommerce.plobalapps.shopify.model.Customer;
import io.reactivex.Single;
import privaza.android.baselib.model.ShoppingCartItem;

/**
 * The Storefront cart calls: each runs one query or mutation and gives the cart as the app's own
 * Checkout (id, checkoutUrl in note, lines and costs). A missing cart or any user error is an
 * error; a user error names the variant of the line it is about.
 */
public class CartCreateQuery {
    private static final String VARIANT = "gid://shopify/ProductVariant/";
    private final Context context;
    private final GraphClient client;

    public CartCreateQuery(Context context, GraphClient client) {
        this.context = context;
        this.client = client;
    }

    /** A new cart with the items that can be bought, the note, cart attributes and discount code. */
    public Single<Checkout> createCart(List<ShoppingCartItem> items, String note, HashMap<String, String> attributes,
                                       String discountCode) {
        // lineInputs fills this in step with the lines, so position i holds the variant of line i;
        // mutate uses it to name the variant in user errors.
        List<String> variants = new ArrayList<>();
        List<Storefront.CartLineInput> lines = lineInputs(items, variants);
        Storefront.CartInput input = new Storefront.CartInput().setLines(lines);
        if (!TextUtils.isEmpty(note)) input.setNote(note);
        // A null map leaves the cart's attributes unset. The excluded name is null here, so only
        // the hide_from_display key is dropped.
        if (attributes != null) input.setAttributes(attributeInputs(attributes, null));
        if (!TextUtils.isEmpty(discountCode)) {
            List<String> codes = new ArrayList<>();
            codes.add(discountCode);
            input.setDiscountCodes(codes);
        }
        // The two Part lambdas pick the cart and the user errors out of the cartCreate payload.
        return mutate(Storefront.mutation(m -> m.cartCreate(args -> args.input(input),
                p -> p.cart(cartFields()).userErrors(e -> e.field().message()))), variants,
                r -> r.getCartCreate().getCart(), r -> r.getCartCreate().getUserErrors());
    }

    public Single<Checkout> fetchCart() {
        // The cart id is read when the Single runs; with no stored id it is the empty string.
        return Single.fromCallable(() -> {
            GraphResponse<Storefront.QueryRoot> response = client.queryGraph(
                    Storefront.query(q -> q.cart(new ID(cartId()), cartFields()))).execute();
            // Only the first GraphQL error's message is kept.
            if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
            Storefront.Cart cart = response.data().getCart();
            if (cart == null) throw new Exception("The cart " + cartId() + " does not exist");
            return toCheckout(cart);
        });
    }

    /** Sets each item's server line to the item's quantity, variant and attributes. */
    public Single<Checkout> updateCartLines(List<ShoppingCartItem> items) {
        List<Storefront.CartLineUpdateInput> lines = new ArrayList<>();
        List<String> variants = new ArrayList<>();
        for (ShoppingCartItem item : items) {
            // Items without a server line id are skipped and get no entry in variants, which keeps
            // variants aligned with lines.
            if (TextUtils.isEmpty(item.getCartLineItemId())) continue;
            Storefront.CartLineUpdateInput line = new Storefront.CartLineUpdateInput(new ID(item.getCartLineItemId()))
                    .setQuantity(item.getQuantity())
                    .setMerchandiseId(new ID(IDutility.getEndPointwithID(VARIANT, item.getVariant_id())))
                    .setAttributes(attributeInputs(item.getCustomAttributes(), item.getProduct().getExcludeProperties()));
            lines.add(line);
            variants.add(IDutility.getEndPointwithID(VARIANT, item.getVariant_id()));
        }
        // The line ids come from the items, so one update can change the quantity, variant and
        // attributes of several lines at once.
        return mutate(Storefront.mutation(m -> m.cartLinesUpdate(new ID(cartId()), lines,
                p -> p.cart(cartFields()).userErrors(e -> e.field().message()))), variants,
                r -> r.getCartLinesUpdate().getCart(), r -> r.getCartLinesUpdate().getUserErrors());
    }

    public Single<Checkout> removeCartLines(List<ID> lineIds) {
        // No variants are passed, so a user error here never names a variant.
        return mutate(Storefront.mutation(m -> m.cartLinesRemove(new ID(cartId()), lineIds,
                p -> p.cart(cartFields()).userErrors(e -> e.field().message()))), new ArrayList<>(),
                r -> r.getCartLinesRemove().getCart(), r -> r.getCartLinesRemove().getUserErrors());
    }

    public Single<Checkout> addCartLines(List<ShoppingCartItem> items) {
        List<String> variants = new ArrayList<>();
        List<Storefront.CartLineInput> lines = lineInputs(items, variants);
        return mutate(Storefront.mutation(m -> m.cartLinesAdd(new ID(cartId()), lines,
                p -> p.cart(cartFields()).userErrors(e -> e.field().message()))), variants,
                r -> r.getCartLinesAdd().getCart(), r -> r.getCartLinesAdd().getUserErrors());
    }

    /** Ties the cart to the signed-in customer, so the checkout knows the buyer. */
    public Single<Checkout> updateBuyerIdentity() {
        Customer customer = SDKUtility.getCustomer();
        Storefront.CartBuyerIdentityInput buyer = new Storefront.CartBuyerIdentityInput();
        // Without a signed-in customer or an access token, the buyer input is sent empty.
        if (customer != null && customer.accessToken != null) {
            buyer.setCustomerAccessToken(customer.accessToken.accessToken);
        }
        return mutate(Storefront.mutation(m -> m.cartBuyerIdentityUpdate(new ID(cartId()), buyer,
                p -> p.cart(cartFields()).userErrors(e -> e.field().message()))), new ArrayList<>(),
                r -> r.getCartBuyerIdentityUpdate().getCart(), r -> r.getCartBuyerIdentityUpdate().getUserErrors());
    }

    /**
     * Picks one part of a mutation's answer, which lets mutate serve every cart mutation whose
     * payload has its own getter.
     */
    private interface Part<T> {
        T of(Storefront.Mutation mutation);
    }

    private Single<Checkout> mutate(Storefront.MutationQuery mutation, List<String> lineVariants,
                                    Part<Storefront.Cart> cart, Part<List<Storefront.CartUserError>> userErrors) {
        return Single.fromCallable(() -> {
            GraphResponse<Storefront.Mutation> response = client.mutateGraph(mutation).execute();
            if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
            // User errors are checked before the cart, so an answer with both a cart and errors
            // still fails.
            List<Storefront.CartUserError> errors = userErrors.of(response.data());
            if (errors != null && !errors.isEmpty()) throw new Exception(describe(errors, lineVariants));
            if (cart.of(response.data()) == null) throw new Exception("No cart in the answer");
            return toCheckout(cart.of(response.data()));
        });
    }

    /** One sentence per error, naming the variant of the line it is about, e.g. "... ProductVariant/8 out of stock". */
    private static String describe(List<Storefront.CartUserError> errors, List<String> lineVariants) {
        List<String> sentences = new ArrayList<>();
        for (Storefront.CartUserError error : errors) {
            String variant = "";
            List<String> field = error.getField();
            // An error gets a variant only when its field path starts with "lines" followed by a
            // numeric index inside lineVariants; any other error gets an empty one.
            if (field != null && field.size() > 1 && "lines".equals(field.get(0)) && TextUtils.isDigitsOnly(field.get(1))
                    && Integer.parseInt(field.get(1)) < lineVariants.size()) {
                variant = lineVariants.get(Integer.parseInt(field.get(1))) + " ";
            }
            sentences.add("The merchandise line with id " + variant + error.getMessage().replace(".", ""));
        }
        return TextUtils.join(". ", sentences);
    }

    /**
     * The cart id stored in the app's preferences under the cart_id_key string; empty when none is
     * stored.
     */
    private String cartId() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(context.getString(R2.Keys.cart_id_key), "");
    }

    /**
     * Builds a new selection object on each call; every query and mutation here asks for the same
     * cart fields.
     */
    private Storefront.CartQueryDefinition cartFields() {
        return new CartSubscriptionQuery(context);
    }

    /** Lines for the items that can be bought; their variant ids are added to variants in the same order. */
    private static List<Storefront.CartLineInput> lineInputs(List<ShoppingCartItem> items, List<String> variants) {
        List<Storefront.CartLineInput> lines = new ArrayList<>();
        for (ShoppingCartItem item : items) {
            // An item that is not for sale gets neither a line nor a variant entry, so both lists
            // stay the same length; if no item is for sale, the line list is empty.
            if (!item.isAvailableForSale()) continue;
            Storefront.CartLineInput line = new Storefront.CartLineInput(new ID(IDutility.getEndPointwithID(VARIANT, item.getVariant_id())))
                    .setQuantity(item.getQuantity())
                    .setAttributes(attributeInputs(item.getCustomAttributes(), item.getProduct().getExcludeProperties()));
            // A selling plan is sent only when the item has one, as a SellingPlan global id.
            if (!TextUtils.isEmpty(item.getSelling_plan_id())) {
                line.setSellingPlanId(new ID(IDutility.getEndPointwithID("gid://shopify/SellingPlan/", item.getSelling_plan_id())));
            }
            lines.add(line);
            variants.add(IDutility.getEndPointwithID(VARIANT, item.getVariant_id()));
        }
        return lines;
    }

    /** The attributes sent to the store: all but the product's excluded one and the app's internal one. */
    private static List<Storefront.AttributeInput> attributeInputs(Map<String, String> attributes, String excluded) {
        List<Storefront.AttributeInput> inputs = new ArrayList<>();
        // A null map gives an empty list instead of failing.
        if (attributes == null) return inputs;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            // equalsIgnoreCase with a null excluded name is false, so with no excluded property
            // only hide_from_display is dropped. That key is matched case-sensitively; the
            // excluded one is not.
            if (entry.getKey().equalsIgnoreCase(excluded) || entry.getKey().equals("hide_from_display")) continue;
            inputs.add(new Storefront.AttributeInput(entry.getKey(), entry.getValue()));
        }
        return inputs;
    }

    /**
     * The cart as the app's Checkout. Lines keep the app's field use: sku = product id, productId =
     * selling plan id (or ""), vendor = variant title, price = the plan's price when the line has a
     * plan, requiresShipping = variant available, imageUrl = selling plan name; note = checkout URL.
     */
    static Checkout toCheckout(Storefront.Cart cart) {
        List<CheckoutLineItem> lines = new ArrayList<>();
        for (Storefront.CartLineEdge edge : cart.getLines().getEdges()) {
            Storefront.CartLine line = edge.getNode();
            // The merchandise is read as a ProductVariant, which supplies the line's ids, titles,
            // price and availability.
            Storefront.ProductVariant variant = (Storefront.ProductVariant) line.getMerchandise();
            List<CheckoutLineItem.DiscountAllocation> discounts = new ArrayList<>();
            for (Storefront.CartDiscountAllocation allocation : line.getDiscountAllocations()) {
                // Only automatic discount allocations carry a title; any other allocation gets "".
                String title = allocation instanceof Storefront.CartAutomaticDiscountAllocation
                        ? ((Storefront.CartAutomaticDiscountAllocation) allocation).getTitle() : "";
                discounts.add(new CheckoutLineItem.DiscountAllocation(new BigDecimal(allocation.getDiscountedAmount().getAmount()), title));
            }
            HashMap<String, String> attributes = new HashMap<>();
            for (Storefront.Attribute attribute : line.getAttributes()) {
                attributes.put(attribute.getKey(), attribute.getValue());
            }
            // With a selling plan, the price is the first price adjustment's price; without one,
            // it is the variant's price.
            Storefront.SellingPlanAllocation plan = line.getSellingPlanAllocation();
            lines.add(new CheckoutLineItem(line.getId().toString(),
                    plan != null ? plan.getSellingPlan().getId().toString() : "",
                    variant.getId().toString(), variant.getProduct().getId().toString(), variant.getProduct().getTitle(),
                    variant.getTitle(), line.getQuantity(), new BigDecimal((plan != null ? plan.getPriceAdjustments().get(0).getPrice() : variant.getPriceV2()).getAmount()), discounts,
                    attributes, true, Boolean.TRUE.equals(variant.getAvailableForSale()),
                    plan != null ? plan.getSellingPlan().getName() : ""));
        }
        HashMap<String, String> attributes = new HashMap<>();
        for (Storefront.Attribute attribute : cart.getAttributes()) {
            attributes.put(attribute.getKey(), attribute.getValue());
        }
        // The total amount fills two Checkout arguments and the checkout URL fills two. The tax
        // falls back to zero when the estimated cost has no tax amount.
        Storefront.CartEstimatedCost cost = cart.getEstimatedCost();
        BigDecimal total = new BigDecimal(cost.getTotalAmount().getAmount());
        return new Checkout(cart.getId().toString(), cart.getCheckoutUrl(), new ArrayList<>(), lines,
                cart.getCheckoutUrl(), total, total, attributes,
                cost.getTotalTaxAmount() != null ? new BigDecimal(cost.getTotalTaxAmount().getAmount()) : BigDecimal.ZERO,
                new BigDecimal(cost.getSubtotalAmount().getAmount()));
    }
}
