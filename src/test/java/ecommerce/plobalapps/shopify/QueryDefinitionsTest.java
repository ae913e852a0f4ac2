package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.checkoutquery.ProductDetailQuery;
import ecommerce.plobalapps.shopify.checkoutquery.ProductListQuery;
import ecommerce.plobalapps.shopify.checkoutquery.ProductVariantDetailQuery;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import garlania.android.app.R;
import garlania.android.app.activities.SplashActivity;
import standin.StandInServer;

/** The Storefront selections the app sends are answered by the store, with and without subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class QueryDefinitionsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Storefront.ImageQueryDefinition image = i -> i.url().altText();

    @BeforeClass
    public static void startStore() {
        StandInServer.start();
    }

    @Before
    public void settings() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        SDKUtility.getInstance(app);
    }

    private Storefront.Product product(Storefront.ProductQueryDefinition definition) throws Exception {
        GraphResponse<Storefront.QueryRoot> response = SDKUtility.getNoCacheGraphClient().queryGraph(Storefront.query(
                q -> q.node(new ID("gid://shopify/Product/7001"), n -> n.onProduct(definition)))).execute();
        assertFalse(response.hasErrors() ? response.errors().get(0).message() : "", response.hasErrors());
        return (Storefront.Product) response.data().getNode();
    }

    @Test
    public void productSelectionsAreAnsweredWithAndWithoutSubscriptions() throws Exception {
        ArrayList<String> metafields = new ArrayList<>();
        metafields.add("care");
        Storefront.Product detail = product(new ProductDetailQuery(image, metafields, app));
        assertEquals("Linen Shirt", detail.getTitle());
        assertEquals(3, detail.getVariants().getEdges().size());
        assertEquals(2, product(new ProductListQuery(image, 2, metafields, app)).getVariants().getEdges().size());

        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.config) + "subscription", "{\"show\":true}").commit();
        assertEquals(3, product(new ProductDetailQuery(image, metafields, app)).getVariants().getEdges().size());
        assertEquals(3, product(new ProductListQuery(image, 2, metafields, app)).getVariants().getEdges().size());
    }

    @Test
    public void variantDetailSelectionIsAnswered() throws Exception {
        GraphResponse<Storefront.QueryRoot> response = SDKUtility.getNoCacheGraphClient().queryGraph(Storefront.query(
                q -> q.node(new ID("gid://shopify/ProductVariant/8006"), n -> n.onProductVariant(new ProductVariantDetailQuery(image))))).execute();
        assertFalse(response.hasErrors());
        Storefront.ProductVariant variant = (Storefront.ProductVariant) response.data().getNode();
        assertEquals("12.50", variant.getPriceV2().getAmount());
        assertTrue(variant.getAvailableForSale());
    }
}
