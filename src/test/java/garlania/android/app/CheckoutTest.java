/*
 * End-to-end tests of the one-page checkout screen. A cart with two products opens
 * SinglePageCheckoutActivity, and the tests drive its address sheet, shipping rates, coupon and
 * gift card sheets, payment options and place order button. start() clears the customer, checkout
 * and local cart, then adds the two items. signIn(), where a test calls it, registers a customer
 * with a default Berlin address. checkout() opens the cart feature, taps its checkout button and
 * builds the screen from the queued intent. started() drains the queue of started intents, so each
 * check sees only screens opened since the last look, and Host.idle() follows each action before
 * anything is read.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.activities.LoginActivity;
import garlania.android.app.activities.OnePageCheckoutActivity;
import garlania.android.app.activities.SinglePageCheckoutActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.databinding.ActivitySinglePageBinding;
import garlania.android.app.orders.AddressSheetFragment;
import garlania.android.app.orders.CardDetailsFragment;
import garlania.android.app.orders.CreditCardFragment;
import garlania.android.app.webpage.WebPageFragment;
import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.ShoppingCartItem;
import standin.Checkouts;

/** J21 to J25: the one-page checkout, reached from a cart with two products, against the stand-in store. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * checkout() sets this field, so started() and binding can only be used after it has run.
     */
    private SinglePageCheckoutActivity screen;
    private ActivitySinglePageBinding binding;

    @Before
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The customer and checkout live on the SDKUtility singleton and Checkout holds static
        // state. All are cleared so that one test's sign-in or checkout does not show in the next.
        SDKUtility.getInstance(app).setCustomer(null);
        SDKUtility.getInstance(app).setCheckoutNew(null);
        Checkout.reset();
        ShopifyDbHelper db = new ShopifyDbHelper(app);
        // Emptying the stored cart first keeps it at exactly two lines.
        db.clearCart();
        for (String[] p : new String[][] {{"7001", "8001", "Linen Shirt"}, {"7004", "8007", "Canvas Tote"}}) {
            ShoppingCartItem item = RequestServiceTest.item(p[0], p[1], 10, 1);
            item.getProduct().setTitle(p[2]);
            // One unit of each product is added, and the title set above is the name the checkout
            // lists.
            db.addCartItemQuantity(item, 1);
        }
    }

    @After
    public void stop() {
        // Tests that switch billing to paying switch it back here, so later tests see declines
        // again.
        Checkouts.billingPays(false);
        // This removes any global RxJava hooks so they do not carry into other tests.
        RxJavaPlugins.reset();
    }

    /** A signed-in customer whose default address is in Berlin. */
    private void signIn() throws Exception {
        // nanoTime makes the email new on each call, so registering again in the same run cannot
        // clash with an earlier account.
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
        // The row id returned by the local insert becomes the address id, tying the customer's
        // default address to the stored row.
        address.setId(String.valueOf(new ShopifyDbHelper(app).insertAddress(address)));
        customer.defaultAddress = address;
        SDKUtility.getInstance(app).setCustomer(customer);
    }

    /** The cart feature, its checkout button, and the checkout screen it opens. */
    private void checkout() throws Exception {
        JSONObject cart = new JSONObject().put("feature_id", "cart").put("app_feature_id", "cart")
                .put("feature_name", "Cart").put("container_id", "2");
        MainMenuContainerActivity cartScreen = Robolectric.buildActivity(MainMenuContainerActivity.class,
                new Intent(app, MainMenuContainerActivity.class).putExtra("feature_details", cart.toString())).setup().get();
        Host.idle();
        // The click only queues an intent, and the checkout screen is then built from that intent
        // by hand.
        cartScreen.findViewById(R.id.checkout).performClick();
        Host.idle();
        screen = Robolectric.buildActivity(SinglePageCheckoutActivity.class, shadowOf(cartScreen).getNextStartedActivity()).setup().get();
        binding = screen.getBinding();
        Host.idle();
        // This drains anything the checkout screen started while opening, so later started() calls
        // see only new screens.
        started();
    }

    /** The screen the app started last (null: none since the last look). */
    private Intent started() {
        Intent last = null;
        // Each getNextStartedActivity call removes one intent from the queue. The loop keeps the
        // last one and leaves the queue empty.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) last = next;
        return last;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** A new shipping address through the checkout's address sheet. */
    private void newAddress(String line, String city, String zip, String country) {
        // The edit icon opens the address sheet as a fragment, which sheet() then finds.
        binding.imgEditShippingAddress.performClick();
        View form = sheet(AddressSheetFragment.class).requireView();
        type(form, R.id.address_email, "gina@example.com"); // asked of a guest only
        type(form, R.id.address_first_name, "Jane");
        type(form, R.id.address_last_name, "Tester");
        type(form, R.id.address_line, line);
        type(form, R.id.address_city, city);
        type(form, R.id.address_zip, zip);
        type(form, R.id.address_country, country);
        // Saving sends the address to the checkout, and idling lets the screen refresh its
        // address, rates and totals.
        form.findViewById(R.id.address_save).performClick();
        Host.idle();
    }

    private String rows() {
        StringBuilder rows = new StringBuilder();
        // Each row's label and amount are joined by a space and end in a newline, for example
        // "Subtotal €57.90\n".
        for (int i = 0; i < binding.orderDetailsContainer.getChildCount(); i++) {
            View row = binding.orderDetailsContainer.getChildAt(i);
            rows.append(text(row.findViewById(R.id.order_details_item_name_textview))).append(' ')
                    .append(text(row.findViewById(R.id.order_details_item_value_textview))).append('\n');
        }
        return rows.toString();
    }

    private String total() {
        return text(binding.totalPriceTextView);
    }

    private <T extends Fragment> T sheet(Class<T> type) {
        Host.idle();
        // Idling first lets a sheet shown by the last click be added. The first fragment of the
        // type is returned, and if there is none the test fails with its class name.
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /** Opens the coupon or gift card sheet and applies the code. */
    private Dialog offer(View opener, String code) {
        opener.performClick();
        // The coupon and gift card openers show a dialog, which is taken here as the latest one
        // shown.
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTxt_offer)).setText(code);
        sheet.findViewById(R.id.btn_offer).performClick();
        Host.idle();
        // The dialog is returned so the caller can read its error or type another code into the
        // same sheet.
        return sheet;
    }

    private void confirm() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The payment options sheet, and the option with that name picked. */
    private void pay(String option) {
        binding.layoutCheckoutOption.performClick();
        View options = sheet(CreditCardFragment.class).requireView();
        for (int i = 0; i < ((android.view.ViewGroup) options).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) options).getChildAt(i);
            // Each row whose text equals the option is clicked.
            if (text(row).equals(option)) row.performClick();
        }
        Host.idle();
    }

    /** A tap on the place order button: the finger goes down and is lifted on it. */
    private void placeOrder() {
        // A press and release at x 0, inside the button, is what the button takes as a tap. The
        // last test shows touches that are not taps.
        touch(MotionEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 0);
        Host.idle();
    }

    private void touch(int action, float x) {
        // Down time and event time are both now. The last three arguments are the x given, y 0 and
        // no meta state.
        binding.btnCheckout.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 0, 0));
    }

    /** The thank-you page the checkout opened, and the order it names. */
    private String thankYou() {
        Intent next = started();
        // The order must have opened the thank-you activity. Its layout and order number are then
        // read from an instance built from that intent.
        assertEquals(OnePageCheckoutActivity.class.getName(), next.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(OnePageCheckoutActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.thank_you_layout).getVisibility());
        return text(page.findViewById(R.id.order_number_text));
    }

    @Test
    public void theCheckoutOpensWithBothLinesTheSummaryAndTheTotal() throws Exception {
        signIn();
        checkout();
        assertEquals(2, binding.productRecycler.getAdapter().getItemCount());
        assertEquals("2 items", text(binding.itemCountText));
        // Subtotal 57.90 plus shipping 4.90 plus tax 11.00 gives the 73.80 total checked next.
        assertEquals("Subtotal €57.90\nShipping charges €4.90\nTax €11.00\n", rows());
        assertEquals("€73.80", total());
        assertEquals(57.90f, screen.buildOrderSummaryItems(false, screen).get(0).getAmount(), 0.001f); // the checkout's own subtotal of the lines
        assertTrue(binding.placeOrderButton.isEnabled());
    }

    @Test
    public void aSavedAddressIsUsedAndANewOneAddedThroughTheSheet() throws Exception {
        signIn();
        checkout();
        assertEquals("Jane Tester", text(binding.shippingNameText));
        // The signed-in customer's default address is used without asking.
        assertEquals("Hauptstr. 1, Berlin - 10115, Germany", text(binding.shippingAddressText));

        newAddress("Mariahilfer Str. 2", "Wien", "1070", "Austria");
        assertEquals("Mariahilfer Str. 2, Wien - 1070, Austria", text(binding.shippingAddressText));
        assertEquals("Mariahilfer Str. 2", SDKUtility.getInstance(app).getCheckoutNew().shippingAddress.address1);
        assertEquals("Subtotal €57.90\nShipping charges €9.90\nTax €11.00\n", rows()); // Austria: the European rate
        // 57.90 + 9.90 + 11.00 = 78.80, and only the shipping charge changed with the country.
        assertEquals("€78.80", total());
    }

    @Test
    public void aGuestGivesTheirEmailWithTheAddressAndTheOffersShow() throws Exception {
        checkout();
        // A guest without an address sees no offers section, and entering an address shows both
        // the offers and the gift card sections.
        assertEquals(View.GONE, binding.offersSection.getVisibility());
        newAddress("Hauptstr. 1", "Berlin", "10115", "Germany");
        assertEquals(View.VISIBLE, binding.offersSection.getVisibility());
        assertEquals(View.VISIBLE, binding.giftCardSection.getVisibility());
        // The email typed in the sheet ends up on the checkout.
        assertEquals("gina@example.com", SDKUtility.getInstance(app).getCheckoutNew().email);
    }

    @Test
    public void aGuestWhoLogsInFromTheCheckoutGetsTheirAddressAndEmail() throws Exception {
        checkout(); // without an address the address is asked for before anything else
        assertEquals(View.VISIBLE, binding.emptyAddressView.getVisibility());
        assertEquals(View.GONE, binding.checkoutContent.getVisibility());
        // Until an address exists the checkout content is hidden and ordering is disabled.
        assertFalse(binding.placeOrderButton.isEnabled());
        newAddress("Mariahilfer Str. 2", "Wien", "1070", "Austria");
        binding.btnMyprofileLogin.performClick();
        Intent login = started();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        signIn(); // what logging in leaves: the customer, with the default address picked on this device
        // The login result is delivered by hand with RESULT_OK, as the login screen returns it.
        shadowOf(screen).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("login", 10));
        Host.idle();
        assertTrue(text(binding.signedInText).startsWith("Signed in as "));
        assertEquals("Hauptstr. 1, Berlin - 10115, Germany", text(binding.shippingAddressText));
        // The Berlin address brings back the German rate, so the total matches the signed-in case
        // at 73.80.
        assertEquals("€73.80", total());
        // The checkout's email is replaced by the signed-in customer's.
        assertEquals(SDKUtility.getCustomer().email, SDKUtility.getInstance(app).getCheckoutNew().email);
    }

    @Test
    public void shippingRatesAreListedAndTheChosenOneCountsInTheTotal() throws Exception {
        signIn();
        checkout();
        android.view.ViewGroup rates = (android.view.ViewGroup) binding.shippingRatesView;
        assertEquals(2, rates.getChildCount()); // a light parcel in Germany: standard and express
        assertEquals("Standard €4.90", text(binding.shippingRateText) + " " + text(binding.shippingChargeText));
        assertEquals("Express", text(rates.getChildAt(1).findViewById(R.id.order_details_item_name_textview)));
        // Tapping the second row picks Express, which the screen marks with a check mark before
        // recomputing the charge.
        rates.getChildAt(1).performClick();
        Host.idle();
        assertEquals("Express €12.90", text(binding.shippingRateText) + " " + text(binding.shippingChargeText));
        assertEquals("\u2713 Express", text(rates.getChildAt(1).findViewById(R.id.order_details_item_name_textview)));
        assertEquals("Subtotal €57.90\nShipping charges €12.90\nTax €11.00\n", rows());
        // 57.90 + 12.90 + 11.00 = 81.80.
        assertEquals("€81.80", total());

        // an address the shop does not ship to: no rate, and no order
        newAddress("1-1 Chiyoda", "Tokyo", "100-0001", "Japan");
        assertEquals(app.getString(R.string.msg_dont_offer_shipping_to_selected_address), text(binding.shippingMessageText));
        assertEquals(View.VISIBLE, binding.shippingMessageText.getVisibility());
        // With no rate, the tap must not start any screen.
        placeOrder();
        assertEquals(null, started());
    }

    @Test
    public void aCouponLowersTheTotalAnUnknownOneShowsTheErrorAndRemovingRestores() throws Exception {
        signIn();
        checkout();
        String before = total();
        // An unknown code makes the sheet's input show the error, and the total stays as it was.
        Dialog sheet = offer(binding.layoutCouponCode, "NOPE");
        assertEquals("Unable to find a valid discount matching the code entered",
                String.valueOf(((TextInputLayout) sheet.findViewById(R.id.offer_TextInputLayout)).getError()));
        assertEquals(before, total());
        ((EditText) sheet.findViewById(R.id.editTxt_offer)).setText("SAVE10");
        sheet.findViewById(R.id.btn_offer).performClick();
        Host.idle();
        assertEquals("SAVE10 applied", text(binding.couponAppliedTextView));
        assertEquals("Subtotal €57.90\nDiscount - €5.79\nShipping charges €4.90\nTax €9.90\n", rows()); // 10% off the lines
        // 57.90 − 5.79 + 4.90 + 9.90 = 66.91, and the tax also drops from 11.00 to 9.90 with the
        // discount.
        assertEquals("€66.91", total());

        // Removing asks for confirmation, and afterwards both the rows and the total return to
        // their values from before the coupon.
        binding.imgRemoveCoupon.performClick();
        confirm();
        assertEquals("Subtotal €57.90\nShipping charges €4.90\nTax €11.00\n", rows());
        assertEquals(before, total());
    }

    @Test
    public void aGiftCardAppliesAndRemoves() throws Exception {
        signIn();
        checkout();
        String before = total();
        offer(binding.layoutGiftCard, "GIFT-CARD-2500");
        assertEquals("€48.80", total()); // 25.00 of the card's balance pays
        // The applied card is listed as asterisks followed by the code's last four characters.
        assertEquals("****2500", text(binding.giftCardFlowLayout.getChildAt(0).findViewById(R.id.payment_options_gift_name)));
        binding.giftCardFlowLayout.getChildAt(0).findViewById(R.id.payment_options_gift_remove).performClick();
        confirm();
        assertEquals(before, total());
        // With its only card removed, the gift card list is hidden.
        assertEquals(View.GONE, binding.giftCardFlowLayout.getVisibility());
    }

    /** A card the billing stand-in declines, given and paid with. */
    private void declinedCard() {
        // Choosing the credit card option opens the card details sheet.
        pay(app.getString(R.string.credit_card_label));
        View card = sheet(CardDetailsFragment.class).requireView();
        type(card, R.id.card_number, "4242424242424242");
        type(card, R.id.card_first_name, "Jane");
        type(card, R.id.card_last_name, "Tester");
        type(card, R.id.card_expire_month, "12");
        type(card, R.id.card_expire_year, "2030");
        type(card, R.id.card_verification_code, "123");
        card.findViewById(R.id.card_save).performClick();
        Host.idle();
        // The saved card shows masked, as asterisks and its last four digits.
        assertEquals("**** 4242", text(binding.cardNumberText));
        placeOrder();
        // While billing declines, placing the order shows the decline message in an alert and
        // starts no screen.
        assertEquals("Your card was declined.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(null, started());
    }

    @Test
    public void aCardPaymentShowsTheDeclineAndPaysWhenBillingPays() throws Exception {
        signIn();
        checkout();
        declinedCard();
        // Billing now accepts, so placing the order again with the same card opens the thank-you
        // page.
        Checkouts.billingPays(true);
        placeOrder();
        String order = thankYou();
        assertTrue(order.matches("Order #\\d+"));
        // The shop keeps the paid order with its others: its Admin API cancels it.
        OrderScreensTest.admin("orders/" + (450789468000L + Long.parseLong(order.substring(7))) + "/cancel.json", "{}", 200);
    }

    @Test
    public void afterADeclinedCardTheWebPaymentReturnsItsResultToTheCheckout() throws Exception {
        signIn();
        checkout();
        declinedCard();
        // After the decline, choosing to pay on the web makes placing the order open the container
        // on a web page.
        pay(app.getString(R.string.pay_on_web));
        placeOrder();
        Intent payment = started();
        Activity container = Robolectric.buildActivity(MainMenuContainerActivity.class, payment).setup().get();
        Host.idle();
        WebView page = container.findViewById(R.id.webview_1_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The web page must load the checkout's own web URL.
        assertEquals(SDKUtility.getInstance(app).getCheckoutNew().webUrl, url);
        // the buyer pays on the page (its form), whose answer calls the bridge with the order
        Checkouts.billingPays(true);
        // These are the card fields posted to the page's pay path, as its form would send them.
        FormBody form = new FormBody.Builder().add("number", "4242424242424242").add("first_name", "Jane").add("last_name", "Tester")
                .add("month", "12").add("year", "2030").add("verification_value", "123").build();
        String html;
        try (Response answer = new OkHttpClient().newCall(new Request.Builder().url(url + "/pay").post(form).build()).execute()) {
            html = answer.body().string();
        }
        // The page's answer must contain a call AndroidBridge.success("..."). The group captures
        // the quoted argument, quotes included.
        Matcher order = Pattern.compile("AndroidBridge\\.success\\((\".*?\")\\);").matcher(html);
        assertTrue(html, order.find());
        ((WebPageFragment.JsBridge) shadowOf(page).getJavascriptInterface("AndroidBridge")).success(new org.json.JSONArray("[" + order.group(1) + "]").getString(0));
        // This lets main-thread work posted by the bridge, up to one second ahead, run before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The container's result code and intent are handed back to the checkout screen as its
        // activity result.
        shadowOf(screen).receiveResult(payment, shadowOf(container).getResultCode(), shadowOf(container).getResultIntent());
        Host.idle();
        assertTrue(thankYou().matches("Order #\\d+"));
    }

    @Test
    public void aCartWithNothingDuePlacesTheOrderWithoutACard() throws Exception {
        signIn();
        checkout();
        offer(binding.layoutGiftCard, "GIFT-CARD-50000");
        // The card covers the whole 73.80, so nothing is due.
        assertEquals("€0.00", total());
        pay(app.getString(R.string.pay_on_web));
        // With nothing due the order is placed at once, without a card or the web payment page.
        placeOrder();
        assertTrue(thankYou().matches("Order #\\d+"));
    }

    @Test
    public void aTouchCancelledOrDraggedOffPlaceOrderPlacesNothing() throws Exception {
        signIn();
        checkout();
        pay(app.getString(R.string.pay_on_web));
        touch(MotionEvent.ACTION_DOWN, 0);
        // A cancelled touch is not a tap.
        touch(MotionEvent.ACTION_CANCEL, 0);
        touch(MotionEvent.ACTION_DOWN, 0);
        // Lifting at x -50 is outside the button, so this is not a tap either.
        touch(MotionEvent.ACTION_UP, -50);
        Host.idle();
        assertEquals(null, started());

        placeOrder();
        // A proper tap then works and opens the web payment container, since pay on web is chosen.
        assertEquals(MainMenuContainerActivity.class.getName(), started().getComponent().getClassName());
    }
}
