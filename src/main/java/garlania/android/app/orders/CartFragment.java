/*
 * Shows the cart's lines and totals and sends every cart request to RequestService.CART through
 * the hosting BaseActivity. Each request carries a TAG and the shop cart source, and each answer
 * comes back on the main thread to onAnswer. onAnswer either opens the checkout screen after a
 * sync, or replaces items with the answer's list and redraws through showLines. The cart is
 * requested once when the view is created. The checkout button asks for a sync, and each row's
 * buttons go through changeLine to an update or a removal.
 */
package garlania.android.app.orders;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import garlania.android.app.R;
import garlania.android.app.activities.BaseActivity;
import garlania.android.app.services.RequestService;
import garlania.android.app.utils.AppHelper;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;

/**
 * The cart feature (container "2"): the local cart checked against the store and synced to the
 * server cart (request 9, TAG cart), quantity change and removal, and the way into checkout
 * (TAG cart_sync, then the checkout screen by name).
 */
public class CartFragment extends BaseFragment {
    /**
     * The checkout is started by this class name through setClassName rather than by a class
     * reference.
     */
    static final String CHECKOUT_SCREEN = "garlania.android.app.activities.SinglePageCheckoutActivity";
    private View root;
    private LinearLayout lines;
    /**
     * Holds the lines last shown; each answer carrying a list replaces it entirely, and the
     * checkout button reads it to avoid syncing an empty cart.
     */
    private final ArrayList<ShoppingCartItem> items = new ArrayList<>();
    /**
     * Replies are handled on the main looper, so onAnswer can update views directly.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        onAnswer(msg.getData());
        return true;
    }));

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        root = inflater.inflate(R.layout.fragment_cart, group, false);
        lines = root.findViewById(R.id.cart_lines);
        root.findViewById(R.id.checkout).setOnClickListener(v -> {
            // Nothing is sent until at least one line has been loaded.
            if (!items.isEmpty()) request(getString(R.string.tag_cart_sync), null);
        });
        request(getString(R.string.cart_tag), null);
        return root;
    }

    private void request(String tag, Bundle extra) {
        // A caller's bundle is reused and gets TAG and source added, so those two keys override
        // anything it already held.
        Bundle bundle = extra != null ? extra : new Bundle();
        bundle.putString("TAG", tag);
        bundle.putString("source", getString(R.string.config_shop_cart));
        ((BaseActivity) activity).sendRequest(RequestService.CART, bundle, replyTo);
    }

    private void changeLine(ShoppingCartItem item, int quantity) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(getString(R.string.cart_item), item);
        // Example: minus on a line of quantity 1 gives 0, which becomes a removal rather than an
        // update to zero.
        if (quantity < 1) {
            request(getString(R.string.tag_remove), bundle);
        } else {
            bundle.putInt("quantity", quantity);
            request(getString(R.string.tag_update_quantity), bundle);
        }
    }

    private void onAnswer(Bundle answer) {
        // Guards against an answer arriving before onCreateView has set root.
        if (root == null) return;
        // Needed before reading the parcelled ShoppingCartItem list out of the answer.
        answer.setClassLoader(ShoppingCartItem.class.getClassLoader());
        String tag = answer.getString("TAG", "");
        if (tag.equals(getString(R.string.tag_cart_sync))) {
            if (answer.getBoolean("REQUEST_STATUS")) {
                Intent intent = new Intent().setClassName(activity, CHECKOUT_SCREEN);
                // The whole sync answer goes to the checkout screen as extras.
                intent.putExtras(answer);
                // the shop's customer accounts (required, optional or disabled): the checkout's login and guest e-mail
                intent.putExtra(getString(R.string.is_user_loged_in), AppHelper.getInstance().getAppDetails(activity).optString("customer_accounts"));
                startActivity(intent);
            } else {
                // A failed sync shows the answer's error message, or a generic one when the answer
                // has none.
                showToast(answer.getString(getString(R.string.key_error_message), getString(R.string.msg_something_went_wrong)));
            }
            return;
        }
        // A message under the add key, such as a refused quantity, is shown without stopping the
        // list update below.
        if (!TextUtils.isEmpty(answer.getString(getString(R.string.add)))) {
            showToast(answer.getString(getString(R.string.add)));
        }
        ArrayList<ShoppingCartItem> list = answer.getParcelableArrayList("list");
        // An answer without a list leaves the shown lines as they are.
        if (list != null) {
            items.clear();
            items.addAll(list);
            showLines();
        }
    }

    private void showLines() {
        lines.removeAllViews();
        // The server cart supplies line prices and totals and may be null.
        Checkout cart = SDKUtility.getInstance(activity).getCart();
        for (ShoppingCartItem item : items) {
            View row = LayoutInflater.from(activity).inflate(R.layout.list_item_cart, lines, false);
            Variant variant = Utility.getInstance(activity).getVariantByVariantId(item.getVariant_id(), item.getProduct().getVariantList());
            String title = item.getProduct().getTitle();
            // A variant titled Default Title adds nothing to the line title.
            if (variant != null && !"Default Title".equals(variant.getTitle())) title += " - " + variant.getTitle();
            if (!TextUtils.isEmpty(item.getSelling_plan_id())) title += "\n" + item.getSubscriptionString();
            // Example: a charged unit price of 12.50 and quantity 3 shows 37.50; no price appears
            // when the variant id is not in the product's list.
            if (variant != null) title += String.format(Locale.US, "\n%.2f", chargedPrice(cart, item, variant.getPrice()) * item.getQuantity());
            if (!item.isAvailableForSale()) title += "\n" + getString(R.string.msg_cart_item_unavailable);
            ((TextView) row.findViewById(R.id.line_title)).setText(title);
            ((TextView) row.findViewById(R.id.line_quantity)).setText(String.valueOf(item.getQuantity()));
            // The lambdas read the quantity at click time, and the new value only shows after the
            // server answers and the lines are redrawn.
            row.findViewById(R.id.line_minus).setOnClickListener(v -> changeLine(item, item.getQuantity() - 1));
            row.findViewById(R.id.line_plus).setOnClickListener(v -> changeLine(item, item.getQuantity() + 1));
            row.findViewById(R.id.line_remove).setOnClickListener(v -> changeLine(item, 0));
            lines.addView(row);
        }
        root.findViewById(R.id.cart_empty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Totals are blanked when there is no server cart or no line.
        boolean totals = cart != null && !items.isEmpty();
        ((TextView) root.findViewById(R.id.cart_subtotal)).setText(totals ? money(R.string.subtotal, cart.subtotalPrice) : "");
        ((TextView) root.findViewById(R.id.cart_total)).setText(totals ? money(R.string.total, cart.totalPrice) : "");
    }

    /** The unit price that the line's server cart line charges (a selling plan's price), else the variant's. */
    private static float chargedPrice(Checkout cart, ShoppingCartItem item, float price) {
        // Lines are matched by cart line id and the first match wins; with no cart or no match the
        // variant price is used.
        if (cart != null) for (CheckoutLineItem line : cart.lineItems) if (line.cartLineItemId.equals(item.getCartLineItemId())) return line.price.floatValue();
        return price;
    }

    private String money(int label, BigDecimal amount) {
        // Rounded half up to two places, so 19.995 shows 20.00; a null amount leaves only the
        // label and the colon.
        return getString(label) + ": " + (amount == null ? "" : amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
    }
}
