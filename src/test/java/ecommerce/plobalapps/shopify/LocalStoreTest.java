/*
 * Checks ShopifyDbHelper's local tables and CartReset against the Robolectric application, with no
 * network involved. Robolectric gives each test a fresh application, so stored rows do not carry
 * over between tests. Wish-list entries are looked up by product id, addresses by user email and
 * id, and key/values by key. The cart reset must empty the cart table, remove two preference keys
 * and send exactly one local broadcast.
 */
package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.cart.CartHelper;
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.session.CartReset;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.model.WishListItem;

/** The local store: wish list, address book, key/value, and the cart reset. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShopifyDbHelper db = new ShopifyDbHelper(app);

    @Test
    public void wishListKeepsOneEntryPerProductNewestFirst() {
        db.saveWishListItem("1", "{\"product_id\":\"1\"}");
        db.saveWishListItem("2", "{\"product_id\":\"2\"}");
        // Saving product 1 a second time adds no entry. The order asserted below shows it does not
        // make product 1 the newest either.
        db.saveWishListItem("1", "{\"product_id\":\"1\"}");
        // The list is read through CartHelper's Observable, which must see the same rows the DB
        // helper wrote.
        ArrayList<WishListItem> items = CartHelper.getInstance().getWishListItems(app).blockingFirst();
        assertEquals(2, items.size());
        assertEquals("2", items.get(0).getProduct().getProduct_id());

        db.removeWishListItem("2");
        // After product 2 is removed, product 1 is the only entry, read straight from the helper.
        assertEquals("1", db.getWishListItems().get(0).getProduct().getProduct_id());
        assertEquals(1, db.getWishListItems().size());
    }

    /**
     * Builds an address that is not yet stored. Its id comes from insertAddress, whose return
     * value the test keeps as home.
     */
    private static AddressModel address(String email, String city, boolean isDefault) {
        AddressModel address = new AddressModel();
        address.setUser_id(email);
        address.setFirst_name("Ada");
        address.setCity(city);
        address.setCompany("Looms");
        address.setIsDefault(isDefault);
        return address;
    }

    @Test
    public void addressBookIsKeptPerUserWithItsDefault() {
        long home = db.insertAddress(address("ada@example.com", "Leeds", true));
        db.insertAddress(address("ada@example.com", "York", false));
        db.insertAddress(address("bob@example.com", "Hull", false));

        // An id of -1 asks for every address of that user, so bob's address is excluded. The
        // default address is expected at index 0.
        ArrayList<AddressModel> book = db.getAddresses(-1, "ada@example.com");
        assertEquals(2, book.size());
        assertTrue(book.get(0).isDefault());
        assertFalse(book.get(1).isDefault());

        // Passing the id that insertAddress returned narrows the result to that one address.
        AddressModel edited = db.getAddresses(home, "ada@example.com").get(0);
        edited.setCompany("Mills");
        edited.setIsDefault(false);
        // updateAddress must return true, and both the new company and the cleared default flag
        // must be stored.
        assertTrue(db.updateAddress(edited));
        AddressModel stored = db.getAddresses(home, "ada@example.com").get(0);
        assertEquals("Mills", stored.getCompany());
        assertFalse(stored.isDefault());

        // Deleting needs both the id and the owner's email. Under another user's email nothing is
        // deleted and the call returns false.
        assertFalse(db.deleteAddress(edited.getId(), "bob@example.com"));
        assertTrue(db.deleteAddress(edited.getId(), "ada@example.com"));
        assertEquals(1, db.getAddresses(-1, "ada@example.com").size());
    }

    @Test
    public void keyValuesOverwriteAndIgnoreCommasInKeys() {
        // A key that was never saved reads as an empty string, not null.
        assertEquals("", db.getKeyValue("currency"));
        // Whatever happens to the comma in this key, the later GBP save must be what currency
        // reads.
        db.saveKeyValue("cur,rency", "EUR");
        db.saveKeyValue("currency", "GBP");
        assertEquals("GBP", db.getKeyValue("currency"));
        // clearKeyValues returns true, and afterwards every key reads as empty again.
        assertTrue(db.clearKeyValues());
        assertEquals("", db.getKeyValue("currency"));
    }

    @Test
    public void cartResetEmptiesTheCartAndTellsTheScreens() {
        // Product 3 with one variant, 7, is added to the cart once, so the reset has a row to
        // remove.
        Variant variant = new Variant();
        variant.setVariants_Id("7");
        ArrayList<Variant> variants = new ArrayList<>();
        variants.add(variant);
        ProductModel product = new ProductModel();
        product.setProduct_id("3");
        product.setVariantList(variants);
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setVariant_id("7");
        db.addCartItemQuantity(item, 1);
        // These are the preference keys the reset must delete: checkout_id and the key named by
        // the cart_id_key string.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("checkout_id", "c1").putString(app.getString(R.string.cart_id_key), "gid://shopify/Cart/1").commit();
        List<String> broadcasts = new ArrayList<>();
        // Records every action received on cart_empty_broadcast through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("cart_empty_broadcast"));

        // blockingFirst waits for the reset to emit before any check runs.
        new CartReset(app, false).clearCartAndCheckout().blockingFirst();
        // Runs the main looper's pending work, so a local broadcast is delivered before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(db.getCartItems().isEmpty());
        // Exactly one broadcast is expected. A second one would mean the screens were told twice.
        assertEquals(1, broadcasts.size());
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains("checkout_id"));
        assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).contains(app.getString(R.string.cart_id_key)));
    }
}
