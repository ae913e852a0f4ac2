/*
 * Runs ProductListQuery against product 7001 through the no-cache graph client and counts the
 * variant edges that come back, before and after a subscription setting is stored. SplashActivity
 * and SDKUtility are set up before each test. The product helper fails the test with the first
 * GraphQL error message whenever the response has errors.
 */
package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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

import ecommerce.plobalapps.shopify.checkoutquery.ProductListQuery;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import garlania.android.app.R;
import garlania.android.app.activities.SplashActivity;
import standin.StandInServer;

/** The product list's Storefront selection follows the subscription setting. */
@RunWith(RobolectricTestRunner.class)
public class QueryDefinitionsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The smallest image selection, URL and alt text, shared by every query in this class.
     */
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
        // The assertion message is the first error's text, so a failing query reports its cause.
        assertFalse(response.hasErrors() ? response.errors().get(0).message() : "", response.hasErrors());
        return (Storefront.Product) response.data().getNode();
    }

    @Test
    public void theListAsksForTheCallersVariantCountUnlessSubscriptionsShow() throws Exception {
        // One metafield key, care, is handed to the product list query.
        ArrayList<String> metafields = new ArrayList<>();
        metafields.add("care");
        // With no subscription setting stored, passing 2 as the variant count gives exactly 2
        // variant edges.
        assertEquals(2, product(new ProductListQuery(image, 2, metafields, app)).getVariants().getEdges().size());
        // Stores show:true in the app's shared preferences under the config string plus
        // subscription. ProductListQuery reads this setting when it is built.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.config) + "subscription", "{\"show\":true}").commit();
        // With subscriptions shown, 3 edges come back although 2 is still passed, so the caller's
        // count no longer limits the list.
        assertEquals(3, product(new ProductListQuery(image, 2, metafields, app)).getVariants().getEdges().size());
    }
}
