package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.shopify.buy3.CreditCard;
import com.shopify.graphql.support.ID;

import org.junit.After;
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

import ecommerce.plobalapps.shopify.buy3.base.BaseRepository;
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.buy3.checkout.CheckoutRepository;
import ecommerce.plobalapps.shopify.buy3.product.ProductRepository;
import ecommerce.plobalapps.shopify.cart2.ApplyCouponTask;
import ecommerce.plobalapps.shopify.cart2.CreditCardPaymentTask;
import ecommerce.plobalapps.shopify.cart2.PlaceOrderTask;
import ecommerce.plobalapps.shopify.cart2.RemoveCouponTask;
import ecommerce.plobalapps.shopify.cart2.RemoveGiftCardTask;
import ecommerce.plobalapps.shopify.cart2.RemoveLineItemTask;
import ecommerce.plobalapps.shopify.cart2.ServiceTask;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.ApiError;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Checkout2;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import ecommerce.plobalapps.shopify.task.AddressTask;
import garlania.android.app.activities.SplashActivity;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.IntegrationsModel;
import privaza.android.baselib.model.OrderDetailsItemModel;
import standin.Checkouts;

/** The one-page checkout's library calls against the stand-in shop: create, shipping, coupons, gift cards, payment. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutLibraryTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private SDKUtility sdk;

    /** What a task answered: value, and whether it failed. */
    private static final class Answer implements TaskCallback {
        Object value;
        boolean failed;

        @Override
        public void onTaskCompleted(Object result) {
            value = result;
        }

        @Override
        public void onTaskFailed(Object result) {
            value = result;
            failed = true;
        }
    }

    @Before
    public void start() {
        Host.start();
        activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        sdk = SDKUtility.getInstance(app);
        sdk.setCheckoutNew(null);
        sdk.setLocalDiscount(null);
        Checkout.setSession(null);
        SDKUtility.CartLineItemList = new ArrayList<>(List.of(line("8001", "Linen Shirt", 1, "39.90"), line("8007", "Canvas Tote", 2, "18.00")));
    }

    @After
    public void stop() {
        Checkouts.billingPays(false);
    }

    private static OrderLineItem line(String variant, String title, int quantity, String price) {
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
        new PlaceOrderTask(-1, null, activity, address(country), "ada@example.com", null, null, "", "", answer).start();
        assertFalse(String.valueOf(idled(answer).value), answer.failed);
        return (Checkout2) answer.value;
    }

    private Answer rates() {
        Answer answer = new Answer();
        new RemoveLineItemTask(-1, null, app, app.getString(R.string.list), sdk.getOrderDetailsFromCheckOut(), answer).start();
        return idled(answer);
    }

    private Checkout2 choose(String handle) {
        for (Object rate : (List<?>) rates().value) {
            if (((Checkout2.ShippingRate) rate).handle.equals(handle)) {
                Answer answer = new Answer();
                new RemoveLineItemTask(-1, null, app, app.getString(R.string.set_shipping_charge), rate, answer).start();
                return (Checkout2) idled(answer).value;
            }
        }
        throw new AssertionError("no rate " + handle);
    }

    private Answer apply(String code) {
        Bundle bundle = new Bundle();
        bundle.putString("TAG", app.getString(R.string.tag_apply));
        bundle.putString(app.getString(R.string.tag_code), code);
        Answer answer = new Answer();
        new ApplyCouponTask(-1, null, app, bundle, answer).execute();
        return idled(answer);
    }

    private String due() {
        return sdk.getCheckoutNew().paymentDue;
    }

    private OrderDetailsItemModel row(String tag) {
        for (OrderDetailsItemModel row : sdk.getOrderDetailsFromCheckOut().<OrderDetailsItemModel>getParcelableArrayList(app.getString(R.string.cart_order_details))) {
            if (tag.equals(row.getId())) return row;
        }
        return null;
    }

    private Answer pay(String number) {
        Bundle bundle = new Bundle();
        bundle.putString("TAG", app.getString(R.string.add));
        bundle.putString(app.getString(R.string.tag_model_json), new Gson().toJson(new CreditCard(number, "Ada", "Muster", "12", "2040", "123")));
        Answer answer = new Answer();
        new ServiceTask(-1, null, app, bundle, null, answer).execute();
        return idled(answer);
    }

    private Answer poll(ApiError payment) {
        Answer answer = new Answer();
        new CreditCardPaymentTask(activity, payment.checkoutId, "credit_card", answer).execute();
        return idled(answer);
    }

    @Test
    public void aGuestsSavedAddressesAreListedByTheirEmail() {
        AddressModel saved = address("Germany");
        saved.setUser_id("guest@example.com");
        new ShopifyDbHelper(app).insertAddress(saved);
        AddressModel guest = new AddressModel();
        guest.setEmail("guest@example.com");
        Answer answer = new Answer();
        new AddressTask(-1, null, app, guest, app.getString(R.string.list), answer).start();
        List<?> addresses = (List<?>) idled(answer).value;
        assertEquals(1, addresses.size());
        assertEquals("Hauptstrasse 1", ((AddressModel) addresses.get(0)).getAddress1());
    }

    @Test
    public void aCheckoutFromTwoCartLinesHasTheirSubtotalTaxAndDue() {
        Checkout2 checkout = create("Germany");
        assertEquals(2, checkout.lineItems.size());
        assertEquals("Germany", checkout.shippingAddress.country);
        Bundle summary = sdk.getOrderDetailsFromCheckOut();
        ArrayList<OrderDetailsItemModel> rows = summary.getParcelableArrayList(app.getString(R.string.cart_order_details));
        assertEquals(75.90f, rows.get(0).getAmount(), 0.001f); // 39.90 + 2 x 18.00
        assertEquals(14.42f, rows.get(1).getAmount(), 0.001f); // 19 % tax
        assertEquals("90.32", summary.getString(app.getString(R.string.total_price)));
        assertEquals(summary.getString(app.getString(R.string.total_price)), due());
    }

    @Test
    public void anAddressOrANoteChangeUpdatesTheSameCheckout() throws Exception {
        Checkout2 first = create("Germany");
        Answer moved = new Answer();
        new PlaceOrderTask(-1, null, activity, address("Austria"), "", null, null, first.id, "N", moved).start();
        Checkout2 updated = (Checkout2) idled(moved).value;
        assertEquals(first.id, updated.id);
        assertEquals("Austria", updated.shippingAddress.country);
        assertEquals("eu-standard", ((Checkout2.ShippingRate) ((List<?>) rates().value).get(0)).handle);

        ArrayList<IntegrationsModel> integrations = new ArrayList<>();
        integrations.add(new IntegrationsModel(new org.json.JSONObject().put("type", "note").put("value", "Leave at the door")));
        Answer noted = new Answer();
        new PlaceOrderTask(-1, null, activity, null, "", integrations, null, first.id, "note", noted).start();
        assertEquals("Leave at the door", ((Checkout2) idled(noted).value).note);
    }

    @Test
    public void theRatesFollowTheAddressAndTheChosenOneIsAddedToTheTotal() {
        create("Germany");
        List<?> rates = (List<?>) rates().value;
        assertEquals(2, rates.size()); // 0.8 kg under 150.00: Standard and Express
        Checkout2 checkout = choose("de-express");
        assertEquals("de-express", checkout.selectedShippingRate.handle);
        assertEquals("103.22", checkout.paymentDue);
        assertEquals(12.90f, row(app.getString(R.string.tag_shipping_rate)).getAmount(), 0.001f);

        create("United States");
        assertTrue(((List<?>) rates().value).isEmpty());
    }

    @Test
    public void aGoodCouponLowersTheTotalAnUnknownOneIsRefusedAndRemovingRestoresIt() {
        create("Germany");
        choose("de-standard");
        assertEquals("95.22", due());
        assertFalse(apply("SAVE10").failed);
        assertEquals("86.19", due()); // 75.90 - 7.59, tax 12.98, shipping 4.90
        assertEquals("SAVE10", Checkout.getSession().getCode());
        assertEquals("SAVE10", sdk.getLocalDiscount().getCode());
        assertEquals(7.59f, row(app.getString(R.string.tag_discount_coupon)).getAmount(), 0.001f);

        Answer unknown = apply("NOSUCHCODE");
        assertTrue(unknown.failed);
        assertEquals("Unable to find a valid discount matching the code entered", unknown.value);

        Answer removed = new Answer();
        new RemoveCouponTask(-1, null, app, new Bundle(), removed).execute();
        assertFalse(idled(removed).failed);
        assertEquals("95.22", due());
        assertEquals(null, sdk.getLocalDiscount());
    }

    @Test
    public void aGiftCardPaysPartOfTheDueUntilItIsRemoved() {
        create("Germany");
        choose("de-standard");
        assertFalse(apply("gift-card-2500").failed);
        assertEquals("70.22", due());
        OrderDetailsItemModel card = row(app.getString(R.string.tag_gift_card));
        assertEquals("2500", new Gson().fromJson(card.getName(), Checkout.AppliedGiftCard.class).getLastDigits());

        Bundle bundle = new Bundle();
        bundle.putString("TAG", app.getString(R.string.remove));
        bundle.putString(app.getString(R.string.tag_model_json), card.getName());
        Answer removed = new Answer();
        new RemoveGiftCardTask(-1, null, app, bundle, removed).execute();
        assertFalse(idled(removed).failed);
        assertEquals("95.22", due());

        assertEquals("Gift card has no funds left", apply("GIFT-CARD-EMPTY").value);
    }

    @Test
    public void theBillingServiceDeclinesACardUnlessTheTestLetsItPay() {
        create("Germany");
        assertEquals("Shipping rate can't be blank", pay("4242424242424242").value);
        choose("de-standard");
        assertEquals("Card number is invalid", pay("4242424242424241").value);

        Answer declined = pay("4242424242424242");
        assertTrue(declined.failed);
        Answer polled = poll((ApiError) declined.value);
        assertTrue(polled.failed);
        assertEquals("Your card was declined.", polled.value);

        Checkouts.billingPays(true);
        Answer paid = poll((ApiError) pay("4242424242424242").value);
        assertFalse(paid.failed);
        assertNotNull(((ApiError) paid.value).orderId);
        assertNotNull(sdk.getCheckoutNew().orderName);
    }

    @Test
    public void aCheckoutWithNothingDueCompletesWithoutACard() {
        create("Germany");
        choose("de-standard");
        apply("GIFT-CARD-50000");
        assertEquals("0.00", due());
        ConfigModel[] answer = new ConfigModel[1];
        new CheckoutRepository(ProductRepository.getInstance(), SDKUtility.graphClient()).completeFree(new ID(sdk.getCheckoutNew().id),
                new BaseRepository.ResponseCallback<ConfigModel>() {
                    @Override
                    public void onResponse(ConfigModel response) {
                        answer[0] = response;
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        throw new AssertionError(throwable);
                    }
                });
        Host.idle();
        assertNotNull(((Checkout2) answer[0].object1).orderId);
    }
}
