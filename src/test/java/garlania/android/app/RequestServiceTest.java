/*
 * Exercises RequestService the way the screens talk to it. A real service instance is wrapped in a
 * Messenger, and each request is a Message whose code selects cart or wish list and whose data
 * Bundle names the action under TAG. Replies come back through a Messenger on the main looper and
 * are collected in replies. A local broadcast receiver records each cart update broadcast, and the
 * cart and wish list are read back from the app's database to check what a request changed.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.cart.CartHelper;
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import garlania.android.app.services.RequestService;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;

/** The cart and wish-list requests as the screens send them (codes 9 and 10). */
@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copies are stored because the Looper recycles a Message once its handler returns.
     */
    private final List<Message> replies = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    private Messenger service;

    @Before
    public void bind() {
        RequestService requestService = Robolectric.buildService(RequestService.class).create().get();
        service = new Messenger(requestService.onBind(new Intent(app, RequestService.class)));
        // Registered on the LocalBroadcastManager instance for the app, so each
        // cart_update_broadcast action is recorded in broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("cart_update_broadcast"));
    }

    static ShoppingCartItem item(String productId, String variantId, int stock, int quantity) {
        Variant variant = new Variant();
        variant.setVariants_Id(variantId);
        variant.setQuantityCheck(true);
        variant.setQuantity(stock);
        ArrayList<Variant> variants = new ArrayList<>();
        variants.add(variant);
        ProductModel product = new ProductModel();
        product.setProduct_id(productId);
        product.setVariantList(variants);
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setVariant_id(variantId);
        item.setQuantity(quantity);
        return item;
    }

    private Bundle send(int what, Bundle request) throws Exception {
        Message message = Message.obtain(null, what);
        message.setData(request);
        // The reply handler runs on the main looper, so no reply exists until the loopers have
        // been idled.
        message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg))));
        service.send(message);
        // All loopers are idled once, then the main looper once more, for a reply posted there
        // during the first pass. The newest reply is answered, and with no reply at all, get(-1)
        // throws.
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return replies.get(replies.size() - 1).getData();
    }

    private Bundle addToCart(ShoppingCartItem item) throws Exception {
        Bundle request = new Bundle();
        // TAG picks the action through a string resource, and the item travels as a Parcelable
        // under the cart_item resource's key.
        request.putString("TAG", app.getString(R.string.add));
        request.putParcelable(app.getString(R.string.cart_item), item);
        return send(RequestService.CART, request);
    }

    @Test
    public void addingTheSameItemTwiceGrowsOneLine() throws Exception {
        Bundle reply = addToCart(item("11", "101", 5, 1));
        assertTrue(reply.getBoolean("REQUEST_STATUS"));
        assertEquals(app.getString(R.string.add_items_success), reply.getString(app.getString(R.string.add)));
        // One successful add sends exactly one cart update broadcast.
        assertEquals(1, broadcasts.size());

        // Same product and variant again: quantities 1 and 2 merge into one line of 3 instead of a
        // second line.
        addToCart(item("11", "101", 5, 2));
        ArrayList<ShoppingCartItem> cart = CartHelper.getInstance().getCartItems(app).blockingFirst();
        assertEquals(1, cart.size());
        assertEquals(3, cart.get(0).getQuantity());
        assertEquals("101", cart.get(0).getVariant_id());
    }

    @Test
    public void clearListEmptiesTheCartAndTheWishList() throws Exception {
        addToCart(item("13", "301", 5, 1));
        ShopifyDbHelper db = new ShopifyDbHelper(app);
        db.saveWishListItem("13", "{\"product_id\":\"13\"}");
        Bundle clear = new Bundle();
        clear.putString("TAG", app.getString(R.string.clear_list));

        assertTrue(send(RequestService.CART, clear).getBoolean("REQUEST_STATUS"));
        assertTrue(db.getCartItems().isEmpty());
        // Clearing under the CART code leaves the wish list alone; the same TAG under WISH_LIST
        // then empties it.
        assertEquals(1, db.getWishListItems().size());

        assertTrue(send(RequestService.WISH_LIST, clear).getBoolean("REQUEST_STATUS"));
        assertTrue(db.getWishListItems().isEmpty());
    }
}
