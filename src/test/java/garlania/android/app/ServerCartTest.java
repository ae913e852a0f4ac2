/*
 * Sends cart requests to RequestService through a Messenger and checks the server cart it builds
 * from the rows in the local ShopifyDbHelper database. request puts a TAG in a CART message whose
 * replyTo is a main-looper handler that collects each reply's Bundle, and await idles every looper
 * until a reply with that tag shows up. Tests add local rows first, then load the cart, which must
 * succeed, and compare SDKUtility's cart and line list with the database rows. Setup runs
 * Host.start() and the splash activity before the database helper and the service are created.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.CartManager;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.services.RequestService;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.utils.AppConfig;

/** The local cart against the stand-in store: load, stock, checkout sync. */
@RunWith(RobolectricTestRunner.class)
public class ServerCartTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Written by the reply handler and read by await; request clears it first, so a reply left
     * over from an earlier request with the same tag cannot match.
     */
    private final List<Bundle> replies = new ArrayList<>();
    /**
     * The handler runs on the main looper, so replies only arrive when that looper is idled;
     * returning the result of add, which is true, marks each message as handled.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.getData())));
    private ShopifyDbHelper db;
    private Messenger service;

    @Before
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        db = new ShopifyDbHelper(app);
        // The service is created but never started; the IBinder from onBind is wrapped in a
        // Messenger, the way a bound client would reach it.
        RequestService requestService = Robolectric.buildService(RequestService.class).create().get();
        service = new Messenger(requestService.onBind(new Intent(app, RequestService.class)));
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    private void addLocal(String productId, String variantId, int quantity) {
        ShoppingCartItem item = RequestServiceTest.item(productId, variantId, 100, quantity);
        // Set on the item's first variant before it is stored, so the stored row carries the flag.
        item.getProduct().getVariantList().get(0).setQuantityCheck(false);
        db.addCartItemQuantity(item, quantity);
    }

    /** An item of a product that excludes the named attribute (none when null), with these attributes. */
    private static ShoppingCartItem item(String productId, String variantId, String excluded, LinkedHashMap<String, String> attributes) {
        ShoppingCartItem item = RequestServiceTest.item(productId, variantId, 100, 1);
        item.getProduct().getVariantList().get(0).setQuantityCheck(false);
        // The product is turned into JSON and back so that "excludeProperties" can be set by its
        // JSON name; with a null name the property stays absent.
        JsonObject product = new Gson().toJsonTree(item.getProduct()).getAsJsonObject();
        if (excluded != null) product.addProperty("excludeProperties", excluded);
        item.setProduct(new Gson().fromJson(product, ProductModel.class));
        item.setCustomAttributes(attributes);
        return item;
    }

    /**
     * A single-entry map, so two items that differ only in this text have different custom
     * attributes.
     */
    private static LinkedHashMap<String, String> engraving(String text) {
        LinkedHashMap<String, String> attributes = new LinkedHashMap<>();
        attributes.put("Engraving", text);
        return attributes;
    }

    private Bundle await(String tag) {
        // Up to 20 rounds; each idles every looper once and then scans all replies, so an answer
        // that takes several hand-offs between loopers is still caught.
        for (int round = 0; round < 20; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
            for (Bundle reply : replies) {
                if (tag.equals(reply.getString("TAG"))) return reply;
            }
        }
        // The message reports how many replies did arrive, which tells a wrong tag apart from no
        // answer at all.
        throw new AssertionError("no answer tagged " + tag + " in " + replies.size() + " answers");
    }

    private Bundle request(String tag) throws Exception {
        replies.clear();
        // No target handler is set, because the message goes through the service's Messenger and
        // is handled there; "what" is RequestService.CART.
        Message message = Message.obtain(null, RequestService.CART);
        Bundle data = new Bundle();
        data.putString("TAG", tag);
        message.setData(data);
        // Without replyTo the service would have no Messenger to answer, and await would time out.
        message.replyTo = replyTo;
        service.send(message);
        return await(tag);
    }

    private Checkout loadCart() throws Exception {
        Bundle reply = request(app.getString(R.string.cart_tag));
        // Every load must report success; the cart itself is then read from SDKUtility's shared
        // instance, not from the reply.
        assertTrue(reply.getBoolean("REQUEST_STATUS"));
        return SDKUtility.getInstance(app).getCart();
    }

    private static CheckoutLineItem line(Checkout cart, String variantId) {
        for (CheckoutLineItem line : cart.lineItems) {
            // Line variant ids carry the global-id prefix, so the plain variant id is prefixed to
            // match; the method returns null when no line matches.
            if (line.variantId.equals("gid://shopify/ProductVariant/" + variantId)) return line;
        }
        return null;
    }

    @Test
    public void loadingTheCartCreatesTheServerCartWithCatalogPrices() throws Exception {
        addLocal("7001", "8001", 1);
        addLocal("7004", "8007", 2);
        Checkout cart = loadCart();

        assertEquals(2, cart.lineItems.size());
        // The server line uses the catalog price, 39.90, not the 100 given to the local item.
        assertEquals("39.90", line(cart, "8001").price.toPlainString());
        assertEquals(2, line(cart, "8007").quantity);
        // 39.90 + 2 × 18.00 for the two totes = 75.90, so each tote is 18.00.
        assertEquals("75.90", cart.subtotalPrice.toPlainString());
        for (ShoppingCartItem item : db.getCartItems()) {
            // After loading, every local row holds the id of its server cart line.
            assertTrue(item.getCartLineItemId().startsWith("gid://shopify/CartLine/"));
        }
    }

    @Test
    public void anOutOfStockVariantIsMarkedUnavailable() throws Exception {
        addLocal("7001", "8001", 1);
        addLocal("7001", "8002", 1);
        Checkout cart = loadCart();

        // Variant 8002 is out of stock, so only 8001 gets a line; the loop checks that 8001 is the
        // only row marked available for sale.
        assertEquals(1, cart.lineItems.size());
        for (ShoppingCartItem item : db.getCartItems()) {
            assertEquals(item.getVariant_id().equals("8001"), item.isAvailableForSale());
        }
    }

    @Test
    public void rowsOfOneVariantWithOtherAttributesKeepTheirOwnLines() throws Exception {
        db.addCartItemQuantity(item("7002", "8004", null, engraving("Ada")), 1);
        db.addCartItemQuantity(item("7002", "8004", null, engraving("Bob")), 2);
        Checkout cart = loadCart();

        // The same variant with two different engravings gives two lines, not one merged line.
        assertEquals(2, cart.lineItems.size());
        List<ShoppingCartItem> rows = db.getCartItems();
        assertEquals(2, rows.size());
        for (ShoppingCartItem row : rows) {
            CheckoutLineItem own = null;
            for (CheckoutLineItem line : cart.lineItems) {
                // Rows and lines are paired by cart line id, and each pair must agree on
                // attributes and quantity (1 and 2).
                if (line.cartLineItemId.equals(row.getCartLineItemId())) own = line;
            }
            assertEquals(row.getCustomAttributes(), own.customAttributes);
            assertEquals(own.quantity, row.getQuantity());
        }
    }

    @Test
    public void anItemWithoutAttributesOfAProductWithAnExcludedPropertyLoadsAndSyncs() throws Exception {
        // The product excludes the attribute "Gift note", while the item itself has no attributes
        // at all.
        db.addCartItemQuantity(item("7002", "8004", "Gift note", null), 1);
        loadCart();
        // loading stores the store's product; an item added after it keeps its own
        db.addCartItemQuantity(item("7004", "8008", "Gift note", null), 1);

        Bundle reply = request(app.getString(R.string.tag_cart_sync));
        assertTrue(reply.getBoolean("REQUEST_STATUS"));
        // Both rows reach the checkout line list.
        assertEquals(2, SDKUtility.CartLineItemList.size());
    }

    @Test
    public void checkoutSyncGivesTheCheckoutUrlAndTheLines() throws Exception {
        addLocal("7002", "8004", 2);
        addLocal("7004", "8008", 1);
        loadCart();

        Bundle reply = request(app.getString(R.string.tag_cart_sync));
        assertTrue(reply.getBoolean("REQUEST_STATUS"));
        // The reply carries the checkout URL under "CheckoutUrl", and the synced lines land in
        // SDKUtility.CartLineItemList.
        assertTrue(reply.getString("CheckoutUrl").startsWith("https://garlania.myshopify.com/cart/c/"));
        assertEquals(2, SDKUtility.CartLineItemList.size());
    }

    @Test
    public void withoutStoreCredentialsTheSyncSucceedsWithNoCheckout() throws Exception {
        addLocal("7002", "8004", 1);
        // AppConfig's client info is replaced by one holding only an app id and no store
        // credentials; this is a static field, so the change is global.
        AppConfig.clientBasicInfo = new ClientBasicInfo(new JSONObject().put("app_id", "garlania-android"));

        Bundle reply = request(app.getString(R.string.tag_cart_sync));
        assertTrue(reply.getBoolean("REQUEST_STATUS"));
        // The sync still succeeds, with an empty checkout URL and no error-message key in the
        // reply.
        assertEquals("", reply.getString("CheckoutUrl"));
        assertFalse(reply.containsKey(app.getString(R.string.key_error_message)));
    }
}
