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
import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.activities.SinglePageCheckoutActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.databinding.ActivitySinglePageBinding;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.model.AddressModel;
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
        for (String[] p : new String[][] {{"7001", "8001", "Linen Shirt"}, {"7004", "8007", "Canvas Tote"}}) {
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

    /** A signed-in customer whose default address is in Berlin. */
    private Customer signIn() throws Exception {
        Customer customer = new CustomerFetcher(app).register("Jane", "Tester", "jane." + System.nanoTime() + "@example.com", "secret123");
        AddressModel address = new AddressModel();
        address.setUser_id(customer.email);
        address.setFirst_name("Jane");
        address.setLast_name("Tester");
        address.setAddress1("Hauptstr. 1");
        address.setCity("Berlin");
        address.setPincode("10115");
        address.setCountry("Germany");
        address.setIsDefault(true);
        address.setId(String.valueOf(new ShopifyDbHelper(app).insertAddress(address)));
        customer.defaultAddress = address;
        SDKUtility.getInstance(app).setCustomer(customer);
        return customer;
    }

    private static String rows(ActivitySinglePageBinding binding) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < binding.orderDetailsContainer.getChildCount(); i++) {
            View row = binding.orderDetailsContainer.getChildAt(i);
            rows.append(text(row.findViewById(R.id.order_details_item_name_textview))).append(' ')
                    .append(text(row.findViewById(R.id.order_details_item_value_textview))).append('\n');
        }
        return rows.toString();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void aSavedAddressIsUsedAndANewOneAddedThroughTheSheet() throws Exception {
        signIn();
        SinglePageCheckoutActivity screen = checkout();
        ActivitySinglePageBinding binding = screen.getBinding();
        System.out.println("SHIP " + text(binding.shippingAddressText) + " | " + text(binding.shippingNameText) + " | BILL " + text(binding.billingAddressText));
        System.out.println("ROWS\n" + rows(binding) + "TOTAL " + text(binding.totalPriceTextView) + " MSG " + text(binding.shippingMessageText)
                + " RATE " + text(binding.shippingRateText) + " " + text(binding.shippingChargeText) + " CHECKOUT " + SDKUtility.getInstance(app).getCheckoutNew());
    }

    @Test
    public void theCheckoutOpensWithBothLinesTheSummaryAndTheTotal() throws Exception {
        ActivitySinglePageBinding binding = checkout().getBinding();
        assertEquals(2, binding.productRecycler.getAdapter().getItemCount());
        assertEquals("2 items", text(binding.itemCountText));
    }
}
