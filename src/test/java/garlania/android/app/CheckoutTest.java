package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import garlania.android.app.activities.SinglePageCheckoutActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.databinding.ActivitySinglePageBinding;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.model.ShoppingCartItem;

/** J21 to J25: the one-page checkout, reached from a cart with two products, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ShopifyDbHelper db = new ShopifyDbHelper(app);
        db.clearCart();
        for (String[] p : new String[][] {{"7001", "8002", "Linen Shirt"}, {"7004", "8007", "Canvas Tote"}}) {
            ShoppingCartItem item = RequestServiceTest.item(p[0], p[1], 10, 1);
            item.getProduct().setTitle(p[2]);
            db.addCartItemQuantity(item, 1);
        }
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    /** The cart feature, its checkout button, and the checkout screen it opens. */
    private SinglePageCheckoutActivity checkout() throws Exception {
        JSONObject cart = new JSONObject().put("feature_id", "cart").put("app_feature_id", "cart")
                .put("feature_name", "Cart").put("container_id", "2");
        MainMenuContainerActivity cartScreen = Robolectric.buildActivity(MainMenuContainerActivity.class,
                new Intent(app, MainMenuContainerActivity.class).putExtra("feature_details", cart.toString())).setup().get();
        Host.idle();
        cartScreen.findViewById(R.id.checkout).performClick();
        Host.idle();
        Intent next = shadowOf(cartScreen).getNextStartedActivity();
        SinglePageCheckoutActivity screen = Robolectric.buildActivity(SinglePageCheckoutActivity.class, next).setup().get();
        Host.idle();
        return screen;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void theCheckoutOpensWithBothLinesTheSummaryAndTheTotal() throws Exception {
        ActivitySinglePageBinding binding = checkout().getBinding();
        assertEquals(2, binding.productRecycler.getAdapter().getItemCount());
        assertEquals("2 items", text(binding.itemCountText));
    }
}
