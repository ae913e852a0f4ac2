/*
 * Holds the shop session for the library: two lazily built Storefront GraphQL clients, the
 * signed-in customer in shared preferences, the server cart, and the one-page checkout with its
 * discount. calculateDiscountAmount turns a cart's line discounts into the static Checkout
 * session, and getOrderDetailsFromCheckOut reads that session back, together with the stored
 * Checkout2, to build the order summary. Static members read instance.context, so getInstance must
 * run before graphClient, getNoCacheGraphClient or getCustomer.
 */
package ecommerce.plobalapps.shopify.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.gson.Gson;
import com.shopify.buy3.GraphClient;
import com.shopify.buy3.HttpCachePolicy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.R;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Checkout2;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import ecommerce.plobalapps.shopify.model.Customer;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import ecommerce.plobalapps.shopify.model.Session;
import okhttp3.OkHttpClient;
import privaza.android.baselib.model.OrderDetailsItemModel;
import privaza.android.baselib.utils.AppConfig;

/** The shop session: the Storefront clients, the server cart and the checkout built from it. */
public class SDKUtility {
    private static SDKUtility instance;
    /** The checkout's lines, as the pre-checkout cart sync built them. */
    public static List<OrderLineItem> CartLineItemList = new ArrayList<>();
    /**
     * Both clients are static and built once, so they keep the shop domain, token and context that
     * were current when they were first used; a later getInstance does not rebuild them.
     */
    private static GraphClient graphClient, noCacheGraphClient;
    private final Context context;
    /**
     * The cart is kept per instance, unlike the checkout and discount below, so it is lost when
     * getInstance replaces the instance.
     */
    private Checkout cart;
    /** The one-page checkout's store checkout, and the coupon the buyer applied to it. */
    private static Checkout2 checkoutNew;
    private static Session localDiscount;

    private SDKUtility(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SDKUtility getInstance(Context context) {
        // A different application context replaces the instance and drops its cart; the static
        // fields survive.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SDKUtility(context);
        }
        return instance;
    }

    /** The Storefront client that answers repeated queries from its cache for a few minutes. */
    public static synchronized GraphClient graphClient() {
        if (graphClient == null) {
            // Cache-first with a five-minute lifetime: an identical query repeated within five
            // minutes is answered from the HTTP cache.
            graphClient = buildClient(HttpCachePolicy.Default.CACHE_FIRST.obtain(5, TimeUnit.MINUTES));
        }
        return graphClient;
    }

    /** The Storefront client that always asks the store. */
    public static synchronized GraphClient getNoCacheGraphClient() {
        if (noCacheGraphClient == null) {
            noCacheGraphClient = buildClient(HttpCachePolicy.Default.NETWORK_ONLY);
        }
        return noCacheGraphClient;
    }

    private static GraphClient buildClient(HttpCachePolicy.Policy policy) {
        // Reads instance.context and AppConfig.clientBasicInfo, so both must already be set;
        // connect and read timeouts are 60 seconds each.
        return GraphClient.builder(instance.context)
                .shopDomain(AppConfig.clientBasicInfo.getMyshopify_domain())
                .accessToken(AppConfig.clientBasicInfo.getStorefront_access_token())
                .httpClient(new OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS)
                        .readTimeout(60, TimeUnit.SECONDS).build())
                .defaultHttpCachePolicy(policy)
                .build();
    }

    /** The signed-in customer as the login stored it, or null. */
    public static Customer getCustomer() {
        String json = instance.context.getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE)
                .getString("CUSTOMERNEWOBJECT", "");
        // An empty string, which is the default when nothing is saved, means nobody is signed in.
        return json.isEmpty() ? null : new Gson().fromJson(json, Customer.class);
    }

    /** Keeps the signed-in customer (null: nobody is signed in). */
    public void setCustomer(Customer customer) {
        SharedPreferences.Editor prefs = context.getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE).edit();
        if (customer == null) prefs.remove("CUSTOMERNEWOBJECT");
        else prefs.putString("CUSTOMERNEWOBJECT", new Gson().toJson(customer));
        // commit writes synchronously, so the customer is on disk by the time this returns.
        prefs.commit();
    }

    public Checkout getCart() {
        return cart;
    }

    public void setCart(Checkout cart) {
        this.cart = cart;
    }

    /**
     * The cart's discount, summed over its lines' discount allocations, becomes the checkout's
     * discount (Checkout.session: amount, applicable, title); none when nothing is discounted.
     */
    public void calculateDiscountAmount(Checkout checkout) {
        BigDecimal amount = BigDecimal.ZERO;
        String title = null;
        for (CheckoutLineItem line : checkout.lineItems) {
            // Lines without discount allocations add nothing.
            if (line.discountAllocations == null) continue;
            for (CheckoutLineItem.DiscountAllocation allocation : line.discountAllocations) {
                amount = amount.add(allocation.discountedAmount);
                // The title of the first allocation found names the whole discount.
                if (title == null) title = allocation.title;
            }
        }
        // Example: allocations of 5.00 "SAVE10" and 2.50 give Session("7.50", true, "SAVE10"); a
        // total of zero or below sets the session to null. toPlainString keeps the amount out of
        // exponent notation.
        Checkout.setSession(amount.signum() > 0 ? new Session(amount.toPlainString(), true, title) : null);
    }

    public Checkout2 getCheckoutNew() {
        return checkoutNew;
    }

    public void setCheckoutNew(Checkout2 checkout) {
        checkoutNew = checkout;
    }

    public Session getLocalDiscount() {
        return localDiscount;
    }

    public void setLocalDiscount(Session discount) {
        localDiscount = discount;
    }

    /**
     * The checkout's order summary rows under cart_order_details (subtotal, discount code, shipping,
     * tax added on top, gift cards) and what is due under total_price; no rows without a checkout.
     */
    public Bundle getOrderDetailsFromCheckOut() {
        Bundle bundle = new Bundle();
        ArrayList<OrderDetailsItemModel> rows = new ArrayList<>();
        // Without a checkout, the bundle still gets the empty row list but has no total_price key.
        Checkout2 c = checkoutNew;
        if (c != null) {
            Gson gson = new Gson();
            // The subtotal is recomputed from the lines, not taken from subtotalPrice; for
            // example, 2 × 10.00 and 1 × 5.00 give 25.00.
            rows.add(row(null, context.getString(R.string.sub_total_text), lineItemsSubtotal(c), true));
            // The discount comes from the session that calculateDiscountAmount set, not from
            // localDiscount; its row is named by the session as JSON, and isAdd false marks the
            // row as subtracted.
            Session discount = Checkout.getSession();
            if (discount != null && discount.getApplicable() && discount.getAmount() != null) {
                rows.add(row(context.getString(R.string.tag_discount_coupon), gson.toJson(discount), new BigDecimal(discount.getAmount()), false));
            }
            if (c.selectedShippingRate != null) {
                rows.add(row(context.getString(R.string.tag_shipping_rate), context.getString(R.string.shipping_charges), c.selectedShippingRate.price, true));
            }
            // Tax gets a row only when it is added on top and is positive; a non-numeric totalTax
            // throws NumberFormatException.
            if (!c.taxesIncluded && c.totalTax != null && new BigDecimal(c.totalTax).signum() > 0) {
                rows.add(row(null, context.getString(R.string.tax_title), new BigDecimal(c.totalTax), true));
            }
            // Each applied gift card becomes a subtracted row named by its JSON, for the amount it
            // used.
            for (Checkout.AppliedGiftCard card : c.appliedGiftCards) {
                rows.add(row(context.getString(R.string.tag_gift_card), gson.toJson(card), new BigDecimal(card.amountUsed), false));
            }
            bundle.putString(context.getString(R.string.total_price), c.paymentDue);
        }
        bundle.putParcelableArrayList(context.getString(R.string.cart_order_details), rows);
        return bundle;
    }

    private static BigDecimal lineItemsSubtotal(Checkout2 c) {
        BigDecimal sum = BigDecimal.ZERO;
        for (OrderLineItem line : c.lineItems) sum = sum.add(line.price.multiply(BigDecimal.valueOf(line.quantity)));
        return sum;
    }

    private static OrderDetailsItemModel row(String id, String name, BigDecimal amount, boolean isAdd) {
        OrderDetailsItemModel row = new OrderDetailsItemModel();
        row.setId(id);
        row.setName(name);
        row.setAmount(amount.floatValue());
        row.setIsAdd(isAdd);
        return row;
    }

    public void clearCheckOut() {
        // A new list is assigned, so any code still holding the old list keeps its lines.
        CartLineItemList = new ArrayList<>();
    }

    /** Forgets the server cart: the next sync creates a new one. */
    public void clearCart() {
        cart = null;
        // The stored cart id lives in the package-named preferences; apply writes the removal in
        // the background.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
                .remove(context.getString(R2.Keys.cart_id_key)).apply();
    }
}
