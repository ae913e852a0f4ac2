/*
 * Checks that ImageQueryGenerator's selections, used inside a product variant query, give image
 * URLs sized and cropped to the image configuration. Before each test, SplashActivity and
 * SDKUtility are set up, and variant 8006 is fetched by node id through the no-cache graph client.
 * The list case takes its configuration from AppConfig.instance, which is static, so it is cleared
 * after each test. The detail case takes its configuration from shared preferences.
 */
package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ecommerce.plobalapps.shopify.checkoutquery.ProductVariantDetailQuery;
import ecommerce.plobalapps.shopify.common.ImageQueryGenerator;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import garlania.android.app.R;
import garlania.android.app.activities.SplashActivity;
import privaza.android.baselib.model.ImageConfigModel;
import privaza.android.baselib.utils.AppConfig;
import standin.StandInServer;

/** The image selections ask the store for images in the shape the screens show them. */
@RunWith(RobolectricTestRunner.class)
public class ImageQueryGeneratorTest {
    private static final String MUG = "https://cdn.shop.example/products/ceramic-mug.jpg";
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startStore() {
        StandInServer.start();
    }

    @Before
    public void settings() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        SDKUtility.getInstance(app);
    }

    @After
    public void reset() {
        AppConfig.instance.imageConfigModel = null;
    }

    /**
     * Fetches variant 8006 with the given image selection and returns the image URL the store
     * answered with.
     */
    private String imageUrl(Storefront.ImageQueryDefinition image) throws Exception {
        Storefront.ProductVariant variant = (Storefront.ProductVariant) SDKUtility.getNoCacheGraphClient().queryGraph(Storefront.query(
                q -> q.node(new ID("gid://shopify/ProductVariant/8006"), n -> n.onProductVariant(new ProductVariantDetailQuery(image)))))
                .execute().data().getNode();
        return variant.getImage().getUrl();
    }

    @Test
    public void listAndDetailImagesComeInTheShapeShown() throws Exception {
        // With half_width_px 400, the expected list width is 200, and the 2:3 vertical shape makes
        // it 300 high.
        ImageConfigModel vertical = new ImageConfigModel();
        vertical.image_view_type = "vertical";
        vertical.image_alignment_type = "fit";
        vertical.half_width_px = 400;
        AppConfig.instance.imageConfigModel = vertical;
        // a vertical list image is 2:3, as its sized CDN url
        assertEquals(MUG + "?width=200&height=300", imageUrl(ImageQueryGenerator.INSTANCE.getImageQuery(app, "", -1)));
        // getCustomImageURL puts the size into the file name as _200x300 before the extension,
        // from width 200 and the 2:3 shape.
        assertEquals("https://cdn.shop.example/products/ceramic-mug_200x300.jpg", ImageQueryGenerator.INSTANCE.getCustomImageURL(app, MUG, 200));

        // the detail image: half the detail width (360dp) wide, half the given height high, cropped as stored
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().putString(
                app.getString(R.string.productDetailSource) + "image_config", "{\"image_view_type\":\"square\",\"image_alignment_type\":\"fill\"}").commit();
        // A height of 800 gives height=400, and the fill alignment is expected to show as
        // crop=top.
        assertEquals(MUG + "?width=180&height=400&crop=top",
                imageUrl(ImageQueryGenerator.INSTANCE.getImageQuery(app, app.getString(R.string.productDetailSource), 800)));
    }
}
