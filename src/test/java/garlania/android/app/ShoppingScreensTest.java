/*
 * Opens the collection list, the product page, the cart and favourites screens with Robolectric
 * and checks what they show and what reaches the local cart database and SDKUtility's server cart.
 * Each setup clears the local cart, so counts start at zero; open builds an activity from an
 * intent and idles before returning it. Product pages are opened with a ProductModel carrying only
 * an id, collections with a CategoryModel, and the cart with a feature JSON whose container id is
 * "2". The collection and product helpers feed the later tests, which add variants, change cart
 * lines and save favourites.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import garlania.android.app.activities.ProductActivity;
import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.activities.SplashActivity;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.model.CategoryModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;

/** J19 and J20: a collection, a product's page with add to cart, the cart and favourites features, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ShopifyDbHelper db;

    @Before
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        db = new ShopifyDbHelper(app);
        // Run after the splash activity, so any rows left in the database are gone before a test
        // counts cart rows.
        db.clearCart();
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    /**
     * Works for any activity type; idling after setup lets loads started in onCreate or onResume
     * finish before the caller reads views.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.idle();
        return activity;
    }

    private ProductActivity collection(CategoryModel category, String id) {
        Intent intent = new Intent(app, ProductActivity.class).putExtra(app.getString(R.string.categorymodel), category);
        // With an id, the intent also carries "ID" and the title; without one only the category
        // goes in, which is how a web link names a collection by its handle.
        if (id != null) intent.putExtra("ID", id).putExtra(app.getString(R.string.title), category.getCategory_name());
        return open(ProductActivity.class, intent);
    }

    @Test
    public void aCollectionListsItsProductsAndATapOpensOne() {
        CategoryModel featured = new CategoryModel();
        featured.setCategory_id("9001");
        featured.setCategory_name("Featured");
        ProductActivity screen = collection(featured, "9001");
        ListView list = screen.findViewById(R.id.product_list);
        assertEquals(3, list.getAdapter().getCount());
        // Each list entry is the product title and its price separated by two spaces.
        assertEquals("Linen Shirt  39.90", list.getAdapter().getItem(0));
        assertEquals("Featured", screen.getTitle().toString());

        // The second entry is product 7003, which the tap passes to the product page under "TAG".
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7003", next.<ProductModel>getParcelableExtra("TAG").getProduct_id());

        // a web link names the collection by its handle
        CategoryModel byHandle = new CategoryModel();
        byHandle.setHandle("featured");
        assertEquals(3, ((ListView) collection(byHandle, null).findViewById(R.id.product_list)).getAdapter().getCount());
        CategoryModel missing = new CategoryModel();
        missing.setHandle("no-such-collection");
        // A handle that matches no collection shows the empty view instead of a list.
        assertEquals(View.VISIBLE, collection(missing, null).findViewById(R.id.empty_view).getVisibility());
    }

    private ProductDetailsActivity product(String id) {
        ProductModel product = new ProductModel();
        product.setProduct_id(id);
        // Only the product id is set, and "ID" is passed as 0.
        return open(ProductDetailsActivity.class, new Intent(app, ProductDetailsActivity.class).putExtra("TAG", product).putExtra("ID", 0));
    }

    private void addVariant(ProductDetailsActivity screen, int index) {
        // Checking a radio button chooses that variant by its index in the group, and the click
        // then adds it to the cart.
        RadioGroup variants = screen.findViewById(R.id.variant_group);
        ((RadioButton) variants.getChildAt(index)).setChecked(true);
        screen.findViewById(R.id.add_to_cart).performClick();
        Host.idle();
    }

    @Test
    public void aProductShowsItsVariantsAndPrice() {
        ProductDetailsActivity screen = product("7001");
        assertEquals("Linen Shirt", ((TextView) screen.findViewById(R.id.product_title)).getText().toString());
        RadioGroup variants = screen.findViewById(R.id.variant_group);
        assertEquals(3, variants.getChildCount());
        // The three variants appear in order, with index 1 being "M".
        assertEquals("M", ((RadioButton) variants.getChildAt(1)).getText().toString());
        // The first price is the current one and the one in parentheses is a second price,
        // separated by two spaces.
        assertEquals("39.90  (49.90)", ((TextView) screen.findViewById(R.id.variant_price)).getText().toString());
        // Product 7001 has no selling plans, so the plan spinner stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.subscription_spinner).getVisibility());
    }

    @Test
    public void addingAVariantPutsItInTheCartAndPastStockIsRefused() {
        ProductDetailsActivity screen = product("7002");
        addVariant(screen, 1);
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getCartItems().size());
        // Index 1 of product 7002 is variant 8005; repeated adds raise the row's quantity instead
        // of adding new rows.
        assertEquals("8005", db.getCartItems().get(0).getVariant_id());

        addVariant(screen, 1);
        addVariant(screen, 1);
        assertEquals(3, db.getCartItems().get(0).getQuantity());
        addVariant(screen, 1); // the store has 3 of them
        assertEquals("Requested quantity is not available", ShadowToast.getTextOfLatestToast());
        // The refused fourth add leaves the quantity at 3, the stock the store reports.
        assertEquals(3, db.getCartItems().get(0).getQuantity());

        addVariant(product("7001"), 1); // out of stock
        assertEquals("Requested quantity is not available", ShadowToast.getTextOfLatestToast());
        // The out-of-stock variant of 7001 is refused, so the cart still has just the one row.
        assertEquals(1, db.getCartItems().size());
    }

    private static CheckoutLineItem line(Checkout cart, String variantId) {
        // Matches on the prefixed global variant id and returns null when there is no line, which
        // the removal check relies on.
        for (CheckoutLineItem line : cart.lineItems) {
            if (line.variantId.equals("gid://shopify/ProductVariant/" + variantId)) return line;
        }
        return null;
    }

    private Intent cart() throws Exception {
        // A feature JSON with container "2" opens the container on the cart feature.
        JSONObject cart = new JSONObject().put("feature_id", "cart").put("app_feature_id", "cart")
                .put("feature_name", "Cart").put("container_id", "2");
        return new Intent(app, MainMenuContainerActivity.class).putExtra("feature_details", cart.toString());
    }

    @Test
    public void theCartShowsLinesAndTotalsAndItsChangesReachTheServerCart() throws Exception {
        Intent intent = cart();
        ActivityController<MainMenuContainerActivity> empty = Robolectric.buildActivity(MainMenuContainerActivity.class, intent).setup();
        Host.idle();
        assertEquals(View.VISIBLE, empty.get().findViewById(R.id.cart_empty).getVisibility());
        empty.destroy(); // the container's fragment stack is shared

        for (String[] p : new String[][] {{"7001", "8001", "Linen Shirt"}, {"7004", "8007", "Canvas Tote"}}) {
            // The local price of 10 is ignored by the screen, which shows catalog prices: 39.90 +
            // 18.00 = 57.90.
            ShoppingCartItem item = RequestServiceTest.item(p[0], p[1], 10, 1);
            item.getProduct().setTitle(p[2]);
            db.addCartItemQuantity(item, 1);
        }
        MainMenuContainerActivity screen = open(MainMenuContainerActivity.class, intent);
        LinearLayout lines = screen.findViewById(R.id.cart_lines);
        assertEquals(2, lines.getChildCount());
        // A line title is the product title, " - " and the variant name, then the price on its own
        // line.
        assertEquals("Linen Shirt - S\n39.90", ((TextView) lines.getChildAt(0).findViewById(R.id.line_title)).getText().toString());
        assertEquals("Subtotal: 57.90", ((TextView) screen.findViewById(R.id.cart_subtotal)).getText().toString());

        lines.getChildAt(0).findViewById(R.id.line_plus).performClick();
        Host.idle();
        assertEquals(2, line(SDKUtility.getInstance(app).getCart(), "8001").quantity);
        // Plus raises the shirt to 2 on the server cart, and the subtotal becomes 2 × 39.90 +
        // 18.00 = 97.80.
        assertEquals("Subtotal: 97.80", ((TextView) screen.findViewById(R.id.cart_subtotal)).getText().toString());

        lines.getChildAt(1).findViewById(R.id.line_remove).performClick();
        Host.idle();
        assertNull(line(SDKUtility.getInstance(app).getCart(), "8007"));
        // Removing the second line takes it off both the server cart and the screen.
        assertEquals(1, lines.getChildCount());

        screen.findViewById(R.id.checkout).performClick();
        Host.idle();
        Intent checkout = shadowOf(screen).getNextStartedActivity();
        // Compared by name as a string, since the checkout activity class is not imported here.
        assertEquals("garlania.android.app.activities.SinglePageCheckoutActivity", checkout.getComponent().getClassName());
        // The checkout button passes the checkout URL under "CheckoutUrl".
        assertTrue(checkout.getStringExtra("CheckoutUrl").startsWith("https://garlania.myshopify.com/cart/c/"));
    }

    @Test
    public void aProductsSellingPlansShowAndTheChosenOneReachesTheServerCart() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash and the first container run once and are then destroyed; as the next line's
        // comment says, idling lets the account page finish fetching the subscription config the
        // product pages read.
        Robolectric.buildActivity(MainMenuContainerActivity.class, shadowOf(splash).getNextStartedActivity()).setup().destroy();
        Host.idle(); // the start's account page fetched the back end's subscription config
        // Product 7001 still shows no plan spinner once the config is loaded.
        assertEquals(View.GONE, product("7001").findViewById(R.id.subscription_spinner).getVisibility());
        ProductDetailsActivity screen = product("7003");
        Spinner plans = screen.findViewById(R.id.subscription_spinner);
        assertEquals(3, plans.getAdapter().getCount()); // the mug does not require a plan: a one-time purchase first
        assertEquals(0, plans.getSelectedItemPosition());
        addVariant(screen, 0);
        // Position 0 stores an empty selling plan id, and position 2 stores "9502", each as its
        // own cart row.
        assertEquals("", db.getCartItems().get(0).getSelling_plan_id());
        plans.setSelection(2);
        addVariant(screen, 0);
        assertEquals("9502", db.getCartItems().get(1).getSelling_plan_id());

        MainMenuContainerActivity cart = open(MainMenuContainerActivity.class, cart());
        LinearLayout lines = cart.findViewById(R.id.cart_lines);
        assertEquals("Ceramic Mug\n12.50", ((TextView) lines.getChildAt(0).findViewById(R.id.line_title)).getText().toString());
        // 12.50 with 10% off is 11.25, and the subtotal is 12.50 + 11.25 = 23.75.
        assertEquals("Ceramic Mug\nDelivery every 4 weeks, 10% off\n11.25", ((TextView) lines.getChildAt(1).findViewById(R.id.line_title)).getText().toString());
        assertEquals("Subtotal: 23.75", ((TextView) cart.findViewById(R.id.cart_subtotal)).getText().toString());
    }

    @Test
    public void savedProductsAreListedInFavouritesAndTakenOff() {
        // Tapping the heart on two product pages saves both; reopening 7004 shows it checked.
        for (String id : new String[] {"7001", "7004"}) product(id).findViewById(R.id.wish_list).performClick();
        assertTrue(((CheckBox) product("7004").findViewById(R.id.wish_list)).isChecked());
        Intent first = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        MainMenuContainerActivity account = open(MainMenuContainerActivity.class, first);
        account.findViewById(R.id.profile_35_fav_relativeLayout).performClick();
        // Favourites open in their own container through the account screen's started intent, and
        // reuse the cart's line layout.
        MainMenuContainerActivity favourites = open(MainMenuContainerActivity.class, shadowOf(account).getNextStartedActivity());
        LinearLayout lines = favourites.findViewById(R.id.cart_lines);
        // The product saved later, 7004, is listed first, and the other one, 7001, second.
        assertEquals("Canvas Tote", ((TextView) lines.getChildAt(0).findViewById(R.id.line_title)).getText().toString());
        lines.getChildAt(1).performClick();
        assertEquals("7001", shadowOf(favourites).getNextStartedActivity().<ProductModel>getParcelableExtra("TAG").getProduct_id());

        // Each removal takes away the first row, and the remaining row then moves to index 0;
        // after both removals the empty view shows.
        lines.getChildAt(0).findViewById(R.id.line_remove).performClick();
        Host.idle();
        lines.getChildAt(0).findViewById(R.id.line_remove).performClick();
        Host.idle();
        assertEquals(0, lines.getChildCount());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.cart_empty).getVisibility());
    }
}
