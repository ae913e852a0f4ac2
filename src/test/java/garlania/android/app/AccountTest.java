/*
 * Drives the account page from app launch against the server from StandInServer: logging in
 * through LoginActivity, a refused password, logging out, registering, the login entry when only
 * OTP login is offered, a session the shop no longer knows, and the cart row. Each test first
 * launches the splash screen and keeps the intent it starts, then opens MainMenuContainerActivity
 * from that intent after any preferences or shop accounts it needs are in place. Results of
 * screens opened from the page are handed back by hand through receiveResult, because the
 * activities are built separately.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.cart2.requests.JsonPostRequest;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import garlania.android.app.activities.LoginActivity;
import garlania.android.app.activities.LoginRegisterActivity;
import garlania.android.app.activities.SplashActivity;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import standin.StandInServer;

/** The account page from the start against the stand-in shop: log in and out, register. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Counts accounts created in this JVM; together with System.nanoTime it keeps emails unique
     * across tests sharing one server.
     */
    private static int accounts;
    private final Application app = RuntimeEnvironment.getApplication();
    private Intent firstScreen;
    private ActivityController<MainMenuContainerActivity> controller;

    @BeforeClass
    public static void startShop() {
        StandInServer.start();
    }

    @Before
    public void start() {
        // Redirects io and new-thread work to the trampoline scheduler, so requests complete on
        // the test thread before assertions.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        Host.bindRequestService();
        firstScreen = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    /** A new account in the shop; nobody is signed in afterwards. */
    static String account(Application app, String firstName, String password) throws Exception {
        // For example the first call may give "shopper1.<nanoTime>@example.com"; the counter
        // increments before use.
        String email = "shopper" + ++accounts + "." + System.nanoTime() + "@example.com";
        new CustomerFetcher(app).register(firstName, "Tester", email, password);
        // register signs the new customer in, so the customer is cleared to leave the app signed
        // out.
        SDKUtility.getInstance(app).setCustomer(null);
        return email;
    }

    /**
     * Must be called after the test's preferences and accounts are set up, since the page reads
     * them while being built.
     */
    private MainMenuContainerActivity openApp() {
        controller = Robolectric.buildActivity(MainMenuContainerActivity.class, firstScreen).setup();
        Host.idle();
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /** The HTML the account page's web integration (rewards) shows. */
    private String integrationPage() {
        ViewGroup integrations = controller.get().findViewById(R.id.profile_top_integrations);
        // Exactly one web integration is expected on the page.
        assertEquals(1, integrations.getChildCount());
        WebView page = integrations.getChildAt(0).findViewById(R.id.webview_1_webview);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The login screen the account page opened, with its answer passed back to the page. */
    private LoginActivity logInThroughTheScreen(String email, String password) {
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        type(screen, R.id.login_email, email);
        type(screen, R.id.login_password, password);
        screen.findViewById(R.id.login_button).performClick();
        Host.idle();
        // Only a successful login finishes the screen; its result is then delivered to the page. A
        // refused login leaves the screen open for the caller to inspect.
        if (screen.isFinishing()) {
            shadowOf(controller.get()).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            Host.idle();
        }
        return screen;
    }

    @Test
    public void logInShowsTheCustomersNameAndEmail() throws Exception {
        String email = account(app, "Jane", "secret-1");
        openApp();
        // The account exists but nobody is signed in, so the page offers login.
        assertEquals(app.getString(R.string.title_login), text(R.id.profile_35_login_button));

        controller.get().findViewById(R.id.profile_35_login_button).performClick();
        logInThroughTheScreen(email, "secret-1");

        assertEquals("Jane Tester", text(R.id.profile_35_user_name));
        assertEquals(email, text(R.id.profile_35_user_email));
        assertEquals(app.getString(R.string.logout), text(R.id.profile_35_login_button));
        assertTrue(integrationPage().contains("Hello Jane"));
        assertTrue(Utility.getInstance(app).IsUserLoggedIn());
    }

    @Test
    public void aWrongPasswordIsShownAndNobodyIsSignedIn() throws Exception {
        String email = account(app, "Jane", "secret-1");
        openApp();
        controller.get().findViewById(R.id.profile_35_login_button).performClick();
        LoginActivity login = logInThroughTheScreen(email, "secret-2");

        TextView error = login.findViewById(R.id.login_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        // The message comes from the shop's refusal and is shown on the login screen, which stays
        // open.
        assertEquals("Unidentified customer", error.getText().toString());
        assertFalse(login.isFinishing());
        assertEquals(app.getString(R.string.title_login), text(R.id.profile_35_login_button));
        assertFalse(Utility.getInstance(app).IsUserLoggedIn());
    }

    @Test
    public void logOutForgetsTheCustomer() throws Exception {
        String email = account(app, "Jane", "secret-1");
        new CustomerFetcher(app).logIn(email, "secret-1");
        openApp();
        assertEquals("Jane Tester", text(R.id.profile_35_user_name));

        controller.get().findViewById(R.id.profile_35_login_button).performClick();
        // When signed in, the same button asks for confirmation before logging out.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(app.getString(R.string.title_login), text(R.id.profile_35_login_button));
        // Signed out, the email field falls back to the myprofile_login text.
        assertEquals(app.getString(R.string.myprofile_login), text(R.id.profile_35_user_email));
        assertNull(SDKUtility.getCustomer());
    }

    @Test
    public void registeringSignsTheNewCustomerIn() {
        openApp();
        controller.get().findViewById(R.id.profile_35_login_button).performClick();
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        LoginActivity loginScreen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // Opens the registration screen from the login screen rather than from the page.
        loginScreen.findViewById(R.id.login_register).performClick();
        Intent register = shadowOf(loginScreen).getNextStartedActivity();
        LoginRegisterActivity screen = Robolectric.buildActivity(LoginRegisterActivity.class, register).setup().get();
        type(screen, R.id.register_first_name, "Rui");
        type(screen, R.id.register_last_name, "Novo");
        // nanoTime keeps the email unique, since the shop keeps accounts between tests.
        type(screen, R.id.register_email, "rui." + System.nanoTime() + "@example.com");
        type(screen, R.id.register_password, "secret-1");
        screen.findViewById(R.id.register_button).performClick();
        Host.idle();

        assertTrue(screen.isFinishing());
        // A finished registration returns the extra "register" with the value 10.
        assertEquals(10, shadowOf(screen).getResultIntent().getIntExtra("register", 0));
        // The result is passed up in two steps: registration to the login screen, which then
        // finishes, and the login screen to the page.
        shadowOf(loginScreen).receiveResult(register, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        assertTrue(loginScreen.isFinishing());
        shadowOf(controller.get()).receiveResult(login, Activity.RESULT_OK, shadowOf(loginScreen).getResultIntent());
        Host.idle();
        assertEquals("Rui Novo", text(R.id.profile_35_user_name));
    }

    @Test
    public void withOnlyOtpLoginOfferedLogInOpensTheOtpFeature() {
        // Hides the email login and shows only facebook and otp_login among the social options;
        // keys are built from the config and integrations strings plus the login tag.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putString(app.getString(R.string.config) + app.getString(R.string.tag_analytics_login), "{\"hide_email_login_option\":true}")
                .putString(app.getString(R.string.integrations) + app.getString(R.string.tag_analytics_login),
                        "{\"social_login\":{\"arrangement\":[{\"type\":\"facebook\",\"show\":true},"
                                + "{\"type\":\"google\",\"show\":false},{\"type\":\"otp_login\",\"show\":true}]}}")
                .commit();
        openApp();
        controller.get().findViewById(R.id.profile_35_login_button).performClick();

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Instead of LoginActivity, the button opens a MainMenuContainerActivity titled with the
        // otp_login text.
        assertEquals(MainMenuContainerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.otp_login), next.getStringExtra("title"));
    }

    @Test
    public void aSessionTheShopNoLongerKnowsEndsInALogout() throws Exception {
        String email = account(app, "Jane", "secret-1");
        new CustomerFetcher(app).logIn(email, "secret-1");
        String id = SDKUtility.getCustomer().id;
        // Deletes the signed-in customer on the back end directly, so the app still holds a
        // session the shop no longer knows.
        JSONObject deleted = new JsonPostRequest(app, "https://backend.garlania.example/customer-delete",
                new JSONObject().put("customer_id", id), "116").execute().blockingFirst();
        assertEquals(200, deleted.getInt("status"));
        openApp();

        // Opening the page detects the unknown session and shows the session-expired alert.
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.session_expire), shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(app.getString(R.string.title_login), text(R.id.profile_35_login_button));
        // Accepting the alert signs the customer out entirely.
        assertNull(SDKUtility.getCustomer());
    }

    @Test
    public void theCartRowShowsTheLinesAndLeadsToCheckout() {
        // One line is stored in the local cart before the page opens.
        new ShopifyDbHelper(app).addCartItemQuantity(RequestServiceTest.item("7004", "8007", 10, 1), 1);
        ViewGroup rows = openApp().findViewById(R.id.profile_35_features_integrations);
        // The third configured row is the cart.
        rows.getChildAt(2).performClick();
        MainMenuContainerActivity cart = Robolectric.buildActivity(MainMenuContainerActivity.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get();
        Host.idle();
        assertEquals(1, ((ViewGroup) cart.findViewById(R.id.cart_lines)).getChildCount());
        cart.findViewById(R.id.checkout).performClick();
        Host.idle();
        // Checkout from the cart screen starts SinglePageCheckoutActivity.
        assertEquals("garlania.android.app.activities.SinglePageCheckoutActivity", shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
    }
}
