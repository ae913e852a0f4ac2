/*
 * Tests the order screens end to end under Robolectric. Each test registers a fresh customer and
 * places its orders through the Admin API, then walks the real screens from the intent the splash
 * screen starts: the account page, its orders row, the orders list and an order's details. Every
 * screen is built by hand from the intent the previous one started and is then idled with
 * Host.idle. Taps are checked by the intent they start, the texts they leave or the cart they
 * fill. The details screen's controller is kept in a field so that tests can pause and resume it.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.activities.LoginActivity;
import garlania.android.app.activities.MyOrdersDetailsActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.activities.TrackOrderActivity;
import garlania.android.app.orders.MyOrdersFragment;
import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import privaza.android.baselib.model.ShoppingCartItem;

/** J14-J18 from the start: the account page's orders row, the orders list and an order's details. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The intent SplashActivity starts. Tests open it as MainMenuContainerActivity, the account
     * page whose orders row they click.
     */
    private Intent firstScreen;
    /**
     * Set by firstOrder(MainMenuContainerActivity) and null until then. The controller is kept,
     * not only the activity, so cancel tests can pause and resume the details screen; each call
     * replaces it.
     */
    private ActivityController<MyOrdersDetailsActivity> details;

    @Before
    public void start() {
        Host.start();
        // Only the next started intent is kept, not built, so each test chooses the class to build
        // it as.
        firstScreen = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        // The reorder tests read the cart back from this database, so it is emptied before every
        // test.
        new ShopifyDbHelper(app).clearCart();
    }

    @After
    public void stop() {
        // Puts back RxJava's default schedulers in place of the trampoline handlers Host.start
        // installed.
        RxJavaPlugins.reset();
    }

    private Customer customer() throws Exception {
        // System.nanoTime makes the e-mail differ on each call, so register never meets an account
        // made by an earlier test.
        return new CustomerFetcher(app).register("Olga", "Orders", "screens-" + System.nanoTime() + "@example.com", "secret-1");
    }

    /** A call to the shop's Admin API (path under /admin/api/2022-04/); answers the body, after checking the status. */
    static String admin(String path, String body, int status) throws Exception {
        // Every call is a POST with a JSON body and basic authentication, the cancel call
        // included, which sends {}.
        Request request = new Request.Builder().url("https://garlania.myshopify.com/admin/api/2022-04/" + path)
                .header("Authorization", okhttp3.Credentials.basic("stand-in-admin-key", "stand-in-admin-password"))
                .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The status is asserted before the body is read, so an unexpected code fails here,
            // for example a cancel of a fulfilled order expecting 422.
            assertEquals(status, response.code());
            return response.body().string();
        }
    }

    /** Places an order of the variants (id, quantity pairs); answers the Admin API's order. */
    private static JSONObject order(Customer customer, long... lines) throws Exception {
        StringBuilder items = new StringBuilder();
        // lines is read in pairs of variant id and quantity. order(c, 8001, 1, 8004, 2) builds
        // {"variant_id":8001,"quantity":1},{"variant_id":8004,"quantity":2}; an odd count throws
        // at lines[i + 1].
        for (int i = 0; i < lines.length; i += 2) {
            items.append(i == 0 ? "" : ",").append("{\"variant_id\":").append(lines[i]).append(",\"quantity\":").append(lines[i + 1]).append('}');
        }
        // The customer id is sent as a JSON string. 201 is required, and the order is unwrapped
        // from the answer's "order" key.
        String answer = admin("orders.json", "{\"order\":{\"customer\":{\"id\":\"" + customer.id + "\"},\"line_items\":[" + items + "]}}", 201);
        return new JSONObject(answer).getJSONObject("order");
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Idling after setup lets the screen's requests, run in line by the trampoline schedulers,
        // and their posted results reach the views before any assertion.
        Host.idle();
        return activity;
    }

    /** The account page's orders row, followed into the screen it opens. */
    private MainMenuContainerActivity ordersScreen() {
        MainMenuContainerActivity account = open(MainMenuContainerActivity.class, firstScreen);
        // The click only starts an intent; the screen it names is read back and built, here again
        // as MainMenuContainerActivity.
        account.findViewById(R.id.profile_35_my_order_relativeLayout).performClick();
        Intent orders = shadowOf(account).getNextStartedActivity();
        MainMenuContainerActivity screen = open(MainMenuContainerActivity.class, orders);
        return screen;
    }

    /** The first order of the list, opened by its row. */
    private MyOrdersDetailsActivity firstOrder() {
        return firstOrder(ordersScreen());
    }

    private MyOrdersDetailsActivity firstOrder(MainMenuContainerActivity orders) {
        RecyclerView list = orders.findViewById(R.id.orders_list);
        // Row 0 must already be bound after idling; otherwise findViewHolderForAdapterPosition
        // answers null and this line throws.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.relative_myorder_cell).performClick();
        Intent intent = shadowOf(orders).getNextStartedActivity();
        details = Robolectric.buildActivity(MyOrdersDetailsActivity.class, intent).setup();
        Host.idle();
        return details.get();
    }

    private static String status(Activity screen, int id) {
        // Runs of whitespace, line breaks included, become one space, so a label and value laid
        // out over two lines compare as one line.
        return ((TextView) screen.findViewById(id)).getText().toString().replaceAll("\\s+", " ");
    }

    /** The order's buttons (below the order; the shipments have their own). */
    private static View orderButtons(Activity screen) {
        // The order's buttons are taken as the view right after the product details cell in the
        // same parent. If the layout changes that order, every caller gets the wrong view.
        View cell = screen.findViewById(R.id.my_orders_product_details_RelativeLayout);
        ViewGroup parent = (ViewGroup) cell.getParent();
        return parent.getChildAt(parent.indexOfChild(cell) + 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // Depth first, so texts come in layout order, and a matching view's children are still
        // searched.
        if (view.getId() == id && view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    /** Taps the order's (or with shipment, the first shipment's) button with that label. */
    private static void tap(View buttons, String label) {
        // buttons must be a RecyclerView, and only its attached children are searched. The label
        // must match exactly, which is how the empty label is found.
        RecyclerView list = (RecyclerView) buttons;
        for (int i = 0; i < list.getChildCount(); i++) {
            View button = list.getChildAt(i);
            if (text(button, R.id.textview_repeat_order).equals(label)) {
                button.performClick();
                Host.idle();
                return;
            }
        }
        // The failure lists the labels that were there, gathered with the same id.
        throw new AssertionError("no button " + label + " in " + texts(list, R.id.textview_repeat_order));
    }

    /**
     * Reads the next started intent, so each page opened is checked once. The page's JSON travels
     * as a string in the feature_details extra.
     */
    private static JSONObject openedPage(Activity from) throws Exception {
        Intent page = shadowOf(from).getNextStartedActivity();
        assertEquals(MainMenuContainerActivity.class.getName(), page.getComponent().getClassName());
        return new JSONObject(page.getStringExtra("feature_details"));
    }

    @Test
    public void threeOrdersAreListedOverTwoPages() throws Exception {
        Customer customer = customer();
        order(customer, 8001, 1);
        order(customer, 8004, 2);
        order(customer, 8006, 3);
        MainMenuContainerActivity screen = ordersScreen();

        RecyclerView list = screen.findViewById(R.id.orders_list);
        MyOrdersFragment.OrdersAdapter adapter = (MyOrdersFragment.OrdersAdapter) list.getAdapter();
        assertEquals(3, adapter.getOrders().size());
        // Three orders plus one extra row give 4. The extra row is the footer at position 3, whose
        // no_more_order text is checked below.
        assertEquals(4, adapter.getItemCount());
        List<String> totals = texts(list, R.id.textview_order_total);
        assertEquals("€37.50", totals.get(0));
        list.scrollToPosition(3);
        // Scrolling only requests a layout; idling the main looper for a second lets the footer
        // row be bound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(list, R.id.home_screen_collections_popular_product_ends_textview).contains(app.getString(R.string.no_more_order)));
    }

    @Test
    public void loggedOutTheOrdersAskForTheLoginThenShow() throws Exception {
        Customer customer = customer();
        order(customer, 8001, 1);
        // With no stored customer, the orders screen starts LoginActivity and keeps its progress
        // layout showing.
        SDKUtility.getInstance(app).setCustomer(null);
        MainMenuContainerActivity screen = ordersScreen();
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_layout).getVisibility());

        new CustomerFetcher(app).logIn(customer.email, "secret-1");
        // The login result is delivered by hand, after a real log-in has stored the customer
        // again. After idling, the screen lists that customer's one order.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("login", 10));
        Host.idle();
        RecyclerView list = screen.findViewById(R.id.orders_list);
        assertEquals(1, ((MyOrdersFragment.OrdersAdapter) list.getAdapter()).getOrders().size());
    }

    @Test
    public void withAnotherOrdersLayoutTheRowOpensTrackOrder() throws Exception {
        order(customer(), 8001, 1);
        // With "2" stored as my_orderslayout_id in the preferences named after the package, the
        // orders row starts TrackOrderActivity. That screen uses the same orders_list and adapter.
        app.getSharedPreferences(app.getPackageName(), 0).edit().putString("my_orderslayout_id", "2").apply();
        MainMenuContainerActivity account = open(MainMenuContainerActivity.class, firstScreen);
        account.findViewById(R.id.profile_35_my_order_relativeLayout).performClick();
        Intent track = shadowOf(account).getNextStartedActivity();
        assertEquals(TrackOrderActivity.class.getName(), track.getComponent().getClassName());
        RecyclerView list = open(TrackOrderActivity.class, track).findViewById(R.id.orders_list);
        assertEquals(1, ((MyOrdersFragment.OrdersAdapter) list.getAdapter()).getOrders().size());
    }

    @Test
    public void detailsShowStatusesLinesAndTheShipmentWithTracking() throws Exception {
        Customer customer = customer();
        JSONObject order = order(customer, 8001, 1, 8004, 2);
        // Ships 1 unit of the first line only. This leaves the order partly fulfilled and gives it
        // one shipment with a tracking company and number.
        admin("orders/" + order.getLong("id") + "/fulfillments.json", "{\"fulfillment\":{\"tracking_company\":\"DHL\",\"tracking_number\":\"JD0001\","
                + "\"line_items\":[{\"id\":" + order.getJSONArray("line_items").getJSONObject(0).getLong("id") + ",\"quantity\":1}]}}", 201);
        MyOrdersDetailsActivity screen = firstOrder();

        assertEquals("Order " + order.getString("name"), status(screen, R.id.textview_orderId));
        assertEquals("Items: 2", status(screen, R.id.textview_order_item));
        assertEquals("€88.90", status(screen, R.id.textview_order_total));
        assertEquals("Payment status : Paid", status(screen, R.id.textView_financialStatus));
        assertEquals("Fulfillment status : Partially Fulfilled", status(screen, R.id.textView_fulfillmentStatus));
        LinearLayout blocks = screen.getOrderListLayout();
        // Two blocks: the first holds the shipped line with its own buttons, where Track shipment
        // is tapped below. The second holds the line not yet shipped.
        assertEquals(2, blocks.getChildCount());
        assertEquals(List.of("Linen Shirt"), texts(blocks.getChildAt(0), R.id.textview_product_name));
        assertEquals(List.of("Wool Scarf"), texts(blocks.getChildAt(1), R.id.textview_product_name));
        assertEquals(List.of("Quantity: 2"), texts(blocks.getChildAt(1), R.id.textview_quantity));
        assertEquals(List.of("€49.00"), texts(blocks.getChildAt(1), R.id.textView_product_price));

        tap(blocks.getChildAt(0).findViewById(R.id.option_listview), "Track shipment");
        JSONObject page = openedPage(screen);
        assertEquals("https://track.shop.example/dhl/JD0001", page.getJSONObject("elements_json").getString("webview_url"));
    }

    @Test
    public void reorderPutsTheOrdersLinesInTheCart() throws Exception {
        order(customer(), 8002, 2, 8006, 1);
        MyOrdersDetailsActivity screen = firstOrder();
        tap(orderButtons(screen), "Reorder");

        // Reorder opens the page with container id 2 and fills the cart in the order's line order:
        // 8002 ×2, then 8006 ×1.
        assertEquals("2", openedPage(screen).getString("container_id"));
        List<ShoppingCartItem> cart = new ShopifyDbHelper(app).getCartItems();
        assertEquals(2, cart.size());
        assertEquals("8002", cart.get(0).getVariant_id());
        assertEquals(2, cart.get(0).getQuantity());
        assertEquals("8006", cart.get(1).getVariant_id());
    }

    @Test
    public void reorderOfAPartlyShippedOrderSeenTwicePutsEveryUnitInTheCart() throws Exception {
        JSONObject order = order(customer(), 8004, 3, 8007, 1);
        admin("orders/" + order.getLong("id") + "/fulfillments.json", "{\"fulfillment\":{\"line_items\":[{\"id\":"
                + order.getJSONArray("line_items").getJSONObject(0).getLong("id") + ",\"quantity\":1}]}}", 201);
        MainMenuContainerActivity orders = ordersScreen();
        // The details are opened, left with back and opened again from the same list, so the order
        // is seen twice. The cart must still get all 3 units of the partly shipped first line and
        // the 1 of the second.
        firstOrder(orders).onBackPressed();
        tap(orderButtons(firstOrder(orders)), "Reorder");

        List<ShoppingCartItem> cart = new ShopifyDbHelper(app).getCartItems();
        assertEquals(3, cart.get(0).getQuantity());
        assertEquals(1, cart.get(1).getQuantity());
    }

    @Test
    public void cancelRefundsTheOrderAndItShowsRefunded() throws Exception {
        order(customer(), 8007, 2);
        MyOrdersDetailsActivity screen = firstOrder();
        tap(orderButtons(screen), "Cancel order");
        // The cancel's outcome is checked only after the kept details screen goes through pause
        // and resume and the loopers idle again.
        details.pause().resume();
        Host.idle();

        assertEquals("Payment status : Refunded", status(screen, R.id.textView_financialStatus));
        // Once the order is refunded, Cancel order is no longer among the order's buttons.
        assertEquals(List.of("Reorder", "Order status", "Help with this order"), texts(orderButtons(screen), R.id.textview_repeat_order));
    }

    @Test
    public void aShippedOrderCannotBeCancelled() throws Exception {
        long id = order(customer(), 8001, 1).getLong("id");
        admin("orders/" + id + "/fulfillments.json", "{\"fulfillment\":{\"tracking_company\":\"UPS\"}}", 201);
        MyOrdersDetailsActivity screen = firstOrder();
        assertEquals(List.of("Reorder", "Order status", "Help with this order"), texts(orderButtons(screen), R.id.textview_repeat_order));
        // The shop itself answers 422 to cancelling the fulfilled order, in line with the missing
        // Cancel order button.
        admin("orders/" + id + "/cancel.json", "{}", 422);
    }

    @Test
    public void aCancelTheShopRefusesRefundsNothing() throws Exception {
        long id = order(customer(), 8004, 1).getLong("id");
        MyOrdersDetailsActivity screen = firstOrder();
        // The order is fulfilled only after the details have loaded, so the screen still offers
        // Cancel order. The shop's refusal leaves the payment Paid.
        admin("orders/" + id + "/fulfillments.json", "{\"fulfillment\":{\"tracking_company\":\"GLS\"}}", 201);
        tap(orderButtons(screen), "Cancel order");
        details.pause().resume();
        Host.idle();

        assertEquals("Payment status : Paid", status(screen, R.id.textView_financialStatus));
        assertEquals("Fulfillment status : Fulfilled", status(screen, R.id.textView_fulfillmentStatus));
    }

    @Test
    public void statusAndHelpPagesOpenWithTheOrdersValues() throws Exception {
        Customer customer = customer();
        order(customer, 8003, 1);
        MyOrdersDetailsActivity screen = firstOrder();
        Customer.Order order = screen.getOrder();

        tap(orderButtons(screen), "Order status");
        // The status page is the order's statusUrl. The help page's URL carries the order name
        // without its first character, after an encoded '#', and the customer's e-mail.
        assertEquals(order.statusUrl, openedPage(screen).getJSONObject("elements_json").getString("webview_url"));
        tap(orderButtons(screen), "Help with this order");
        assertEquals("https://backend.garlania.example/pages/order-help?order=%23" + order.name.substring(1) + "&email=" + customer.email,
                openedPage(screen).getJSONObject("elements_json").getString("webview_url"));
    }

    @Test
    public void aButtonWithoutALabelStillOpensItsPage() throws Exception {
        order(customer(), 8003, 1);
        MyOrdersDetailsActivity screen = firstOrder();
        RecyclerView buttons = (RecyclerView) orderButtons(screen);
        // The adapter is swapped for one holding a single button with only a link type and
        // tracking type, so its label is empty, and that empty label is what tap matches.
        buttons.setAdapter(screen.new OrderButtonsAdapter(new JSONArray().put(new JSONObject().put("link_type", "tracking").put("tracking_type", "statusUrl")), false, ""));
        Host.idle();

        tap(buttons, "");
        assertEquals(screen.getOrder().statusUrl, openedPage(screen).getJSONObject("elements_json").getString("webview_url"));
    }
}
