/*
 * Drives ProductSearch through the integration's search URL and reads the ConfigModel it emits.
 * object1 holds the products or null, object2 a status JSON with REQUEST_STATUS, TAG and
 * products_end, and object3 the categories. RxJava's io scheduler is swapped for trampoline before
 * each test and restored after, so the work runs on the calling thread. The last test passes the
 * found products to RequestHandlerNew. Its results reach answers through the TaskCallback once the
 * main looper is idled.
 */
package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.common.RequestHandlerNew;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.search.ProductSearch;
import garlania.android.app.activities.SplashActivity;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.CategoryModel;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.IntegrationsModel;
import privaza.android.baselib.model.ProductModel;
import standin.StandInServer;

/** The search integration a page at a time, then the integration's names and prices from the store. */
@RunWith(RobolectricTestRunner.class)
public class SearchIntegrationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The url is set before each test. One test appends page_size to it, so every test starts from
     * the plain URL.
     */
    private final IntegrationsModel searchApi = new IntegrationsModel();
    private final List<Object> answers = new ArrayList<>();
    /**
     * Collects each result in order. A failure is stored as a string starting with failed:, so
     * casting answers.get(0) to a list fails loudly if a fetch failed.
     */
    private final TaskCallback callback = new TaskCallback() {
        @Override
        public void onTaskCompleted(Object result) {
            answers.add(result);
        }

        @Override
        public void onTaskFailed(Object result) {
            answers.add("failed: " + result);
        }
    };

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void settings() {
        // With trampoline in place of io, blockingFirst and the looper idling both see work that
        // has already finished.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        Robolectric.buildActivity(SplashActivity.class).setup();
        SDKUtility.getInstance(app);
        searchApi.url = "https://scripts.shop-backend.example/Scripts/search?store=garlania.myshopify.com";
    }

    @After
    public void reset() {
        // Undoes the scheduler swap so it cannot affect later test classes.
        RxJavaPlugins.reset();
    }

    @SuppressWarnings("unchecked")
    private ArrayList<ProductModel> giftProducts() throws Exception {
        // An empty page string is searched as the first page. TAG comes back as 2, the page to ask
        // for next.
        ConfigModel first = new ProductSearch(app, searchApi, "gift", "", true, true).search().blockingFirst();
        JSONObject status = (JSONObject) first.object2;
        assertTrue(status.getBoolean("REQUEST_STATUS"));
        assertEquals("2", status.getString("TAG"));
        assertEquals("gift", status.getString(app.getString(R.string.search_keyword)));
        // Featured must be the first category returned with the results.
        assertEquals("Featured", ((List<CategoryModel>) first.object3).get(0).getCategory_name());
        return (ArrayList<ProductModel>) first.object1;
    }

    @Test
    public void searchFindsTwoProductsThenPageTwoEndsTheResults() throws Exception {
        ArrayList<ProductModel> products = giftProducts();
        assertEquals(2, products.size());
        ProductModel tote = products.get(1);
        assertEquals("Canvas Tote", tote.getTitle());
        assertEquals("https://garlania.myshopify.com/products/canvas-tote", tote.getProductURL());
        assertEquals("8007", tote.getVariantList().get(0).getVariants_Id());
        // Prices are floats, so they are compared within 0.001.
        assertEquals(18.0f, tote.getVariantList().get(0).getPrice(), 0.001f);
        assertEquals("https://cdn.shop.example/products/canvas-tote-lifestyle.jpg", tote.getImageInfo().getSrc());

        // Asking for page 2, the TAG from the first page, gives no products: object1 is null and
        // products_end is true, while REQUEST_STATUS stays true.
        ConfigModel second = new ProductSearch(app, searchApi, "gift", "2", true, false).search().blockingFirst();
        JSONObject status = (JSONObject) second.object2;
        assertTrue(status.getBoolean("REQUEST_STATUS"));
        assertTrue(status.getBoolean("products_end"));
        assertNull(second.object1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aKeywordWithAnAmpersandIsSearchedWhole() throws Exception {
        // The whole keyword, ampersand included, must reach the search, and only the Wool Scarf
        // matches.
        ConfigModel brand = new ProductSearch(app, searchApi, "Field & Fold wool", "1", true, false).search().blockingFirst();
        List<ProductModel> found = (List<ProductModel>) brand.object1;
        assertEquals(1, found.size());
        assertEquals("Wool Scarf", found.get(0).getTitle());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPageWithMoreResultsToComeLeadsToTheNextPage() throws Exception {
        // With one result per page, page 1 cannot hold both gift products. So products_end is
        // false and TAG names the page with the tote.
        searchApi.url += "&page_size=1";
        JSONObject status = (JSONObject) new ProductSearch(app, searchApi, "gift", "1", true, false).search().blockingFirst().object2;
        assertFalse(status.getBoolean("products_end"));
        ConfigModel second = new ProductSearch(app, searchApi, "gift", status.getString("TAG"), true, false).search().blockingFirst();
        assertEquals("Canvas Tote", ((List<ProductModel>) second.object1).get(0).getTitle());
    }

    @Test
    public void nothingFoundOnTheFirstPageIsAFailedSearch() throws Exception {
        // No match on page 1 sets REQUEST_STATUS to false. An empty later page, by contrast, keeps
        // it true.
        ConfigModel none = new ProductSearch(app, searchApi, "velvet", "1", true, false).search().blockingFirst();
        assertFalse(((JSONObject) none.object2).getBoolean("REQUEST_STATUS"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void metafieldsAndVariantPricesOfTwoProductsComeFromTheStore() throws Exception {
        ArrayList<ProductModel> products = giftProducts();
        // The result goes to the callback, and idling the main looper delivers it, so
        // answers.get(0) is the renamed list.
        RequestHandlerNew.INSTANCE.fetchMetafieldsForIntegrations(app, products, new CompositeDisposable(), true, true, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The first answer carries the store's titles and a 16.5 variant price for the tote.
        ArrayList<ProductModel> named = (ArrayList<ProductModel>) answers.get(0);
        assertEquals("Stoneware Mug, glazed", named.get(0).getTitle());
        assertEquals("Canvas Tote Bag", named.get(1).getTitle());
        assertEquals(16.5f, named.get(1).getVariantList().get(0).getPrice(), 0.001f);

        // the store's own prices of the variants, the integration's names kept
        RequestHandlerNew.INSTANCE.fetchProductVariantPriceForIntegrations(app, products, null, false, true, callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        // The prices are read from products itself, so the price fetch must update those objects
        // in place: 12.5 for the first product and 18.0 for the tote.
        assertEquals(12.5f, products.get(0).getVariantList().get(0).getPrice(), 0.001f);
        assertEquals(18.0f, products.get(1).getVariantList().get(0).getPrice(), 0.001f);
        assertEquals("Canvas Tote Bag", products.get(1).getTitle());
    }
}
