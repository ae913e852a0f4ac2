/*
 * Tests one-page checkout calls made straight through the checkout library's tasks, with no screen
 * in between. start() resets the checkout singleton and session and fills the static cart with two
 * lines. create() starts a PlaceOrderTask with an empty checkout id to make a checkout, and later
 * tasks pass that checkout's id to change it. Each task reports through an Answer, and idled()
 * runs Host.idle() before the answer is read, so the task has called back by then.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.cart2.PlaceOrderTask;
import ecommerce.plobalapps.shopify.cart2.RemoveLineItemTask;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Checkout2;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import garlania.android.app.activities.SplashActivity;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.IntegrationsModel;

/** The one-page checkout's library calls that no screen test reaches: a changed address or note updates the same checkout. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutLibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private SDKUtility sdk;

    /** What a task answered: value, and whether it failed. */
    private static final class Answer implements TaskCallback {
        /**
         * This stays null until the task calls back, so a task that never answers leaves it null
         * and failed false.
         */
        Object value;
        boolean failed;

        @Override
        public void onTaskCompleted(Object result) {
            value = result;
        }

        @Override
        public void onTaskFailed(Object result) {
            value = result;
            // Only onTaskFailed sets this, so a task that completes leaves it false.
            failed = true;
        }
    }

    @Before
    public void start() {
        Host.start();
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        sdk = SDKUtility.getInstance(app);
        // SDKUtility is a singleton kept between tests, so its checkout and local discount are
        // cleared here along with the static session.
        sdk.setCheckoutNew(null);
        sdk.setLocalDiscount(null);
        Checkout.setSession(null);
        // The cart has two lines, 1 × 39.90 and 2 × 18.00, for a value of 75.90. They are wrapped
        // in an ArrayList because the List.of result is immutable.
        SDKUtility.CartLineItemList = new ArrayList<>(List.of(line("8001", "Linen Shirt", 1, "39.90"), line("8007", "Canvas Tote", 2, "18.00")));
    }

    private static OrderLineItem line(String variant, String title, int quantity, String price) {
        // The variant number is appended to the product-variant gid prefix. Title, quantity and
        // unit price are the only other values given.
        return new OrderLineItem("gid://shopify/ProductVariant/" + variant, null, title, null, quantity, null, new BigDecimal(price), null, new HashMap<>());
    }

    private static AddressModel address(String country) {
        AddressModel a = new AddressModel();
        a.setFirst_name("Ada");
        a.setLast_name("Muster");
        a.setAddress1("Hauptstrasse 1");
        a.setCity("Berlin");
        a.setPincode("10115");
        a.setCountry(country);
        return a;
    }

    private static Answer idled(Answer answer) {
        Host.idle();
        return answer;
    }

    private Checkout2 create(String country) {
        Answer answer = new Answer();
        // With an empty checkout id the answer is a new Checkout2, whose id the later calls reuse.
        new PlaceOrderTask(-1, null, activity, address(country), "ada@example.com", null, null, "", "", answer).start();
        // The assertion message is the answer's value, so a failure shows what the task reported.
        assertFalse(String.valueOf(idled(answer).value), answer.failed);
        return (Checkout2) answer.value;
    }

    private Answer rates() {
        Answer answer = new Answer();
        // This asks for the checkout's order details with the list string resource, and the test
        // reads the answer's value as a list of shipping rates.
        new RemoveLineItemTask(-1, null, app, app.getString(R.string.list), sdk.getOrderDetailsFromCheckOut(), answer).start();
        return idled(answer);
    }

    @Test
    public void anAddressOrANoteChangeUpdatesTheSameCheckout() throws Exception {
        Checkout2 first = create("Germany");
        Answer moved = new Answer();
        // Passing first.id with the mode "N" must change that same checkout, so the id stays the
        // same while the country becomes Austria.
        new PlaceOrderTask(-1, null, activity, address("Austria"), "", null, null, first.id, "N", moved).start();
        Checkout2 updated = (Checkout2) idled(moved).value;
        assertEquals(first.id, updated.id);
        assertEquals("Austria", updated.shippingAddress.country);
        // After the move to Austria, the first rate offered has the European standard handle.
        assertEquals("eu-standard", ((Checkout2.ShippingRate) ((List<?>) rates().value).get(0)).handle);

        ArrayList<IntegrationsModel> integrations = new ArrayList<>();
        // A note integration carries the text, and the task runs with a null address and the
        // "note" mode. The returned checkout must carry that text as its note.
        integrations.add(new IntegrationsModel(new org.json.JSONObject().put("type", "note").put("value", "Leave at the door")));
        Answer noted = new Answer();
        new PlaceOrderTask(-1, null, activity, null, "", integrations, null, first.id, "note", noted).start();
        assertEquals("Leave at the door", ((Checkout2) idled(noted).value).note);
    }
}
