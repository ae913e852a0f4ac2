/*
 * Drives the signed-in account page end to end against the server from StandInServer: changing the
 * password, deleting the account, an unreachable back end, editing the profile, the address book,
 * and the configured rows and integration. Before each test, Rx io and new-thread work is
 * redirected to the trampoline scheduler so requests finish on the calling thread, a fresh account
 * is registered and logged in, and MainMenuContainerActivity is built from the intent the splash
 * screen started. Most checks go through the screen and then confirm against the shop by logging
 * in or fetching the customer directly.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.orders.AddressListFragment;
import garlania.android.app.orders.Dialogs;
import garlania.android.app.orders.EditProfileFragment;
import garlania.android.app.orders.ProfileFragment;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.utils.AppConfig;
import standin.StandInServer;

/** What the signed-in account page offers, from the start against the stand-in shop and back end. */
@RunWith(RobolectricTestRunner.class)
public class AccountFeaturesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainMenuContainerActivity> controller;
    private String email;

    @BeforeClass
    public static void startShop() {
        StandInServer.start();
    }

    @Before
    public void signIn() throws Exception {
        // Trampoline runs scheduled work at once on the calling thread, so a click's network call
        // has finished before the next assertion; reset again in stop().
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        Host.bindRequestService();
        // The intent the splash screen would start is reused below, so the main page gets the same
        // extras as on a real launch.
        Intent first = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        email = AccountTest.account(app, "Jane", "secret-1");
        // Logging in before the page is built makes the page open already signed in.
        new CustomerFetcher(app).logIn(email, "secret-1");
        controller = Robolectric.buildActivity(MainMenuContainerActivity.class, first).setup();
        Host.idle();
    }

    @After
    public void stop() {
        // Clears the scheduler handlers and the error handler set in
        // withTheBackEndUnreachableTheAccountStays, so they do not leak into other test classes.
        RxJavaPlugins.reset();
    }

    private MainMenuContainerActivity page() {
        return controller.get();
    }

    private String text(int id) {
        return ((TextView) page().findViewById(id)).getText().toString();
    }

    private static void type(View screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The text of the app's last toast (BaseFragment's own toast view). */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvMessage)).getText().toString();
    }

    /**
     * Idles first so pending fragment transactions are committed; returns the first fragment of
     * the given type and fails the test if there is none.
     */
    private <T extends Fragment> T shown(FragmentManager fragments, Class<T> type) {
        Host.idle();
        for (Fragment f : fragments.getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError(type.getSimpleName() + " is not shown");
    }

    /**
     * Asks the shop directly; any exception from logIn counts as a refused login.
     */
    private boolean logsIn(String password) {
        try {
            new CustomerFetcher(app).logIn(email, password);
            return true;
        } catch (Exception refused) {
            return false;
        }
    }

    @Test
    public void aNewPasswordIsSavedAndForcesANewLogin() {
        page().findViewById(R.id.btn_change_password).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View form = sheet.findViewById(R.id.editText_password).getRootView();
        // "abc" is rejected as too short before the matching check is reached.
        type(form, R.id.editText_password, "abc");
        type(form, R.id.editText_confirm_password, "abc");
        form.findViewById(R.id.btnEdit_profile).performClick();
        assertEquals(app.getString(R.string.short_password_msg), toast());
        type(form, R.id.editText_password, "secret-22");
        type(form, R.id.editText_confirm_password, "secret-23");
        form.findViewById(R.id.btnEdit_profile).performClick();
        assertEquals(app.getString(R.string.unmatch_password_msg), toast());
        // Neither rejected attempt reached the shop: the old password still works.
        assertTrue(logsIn("secret-1"));

        type(form, R.id.editText_confirm_password, "secret-22");
        form.findViewById(R.id.btnEdit_profile).performClick();
        Host.idle();
        // A valid change closes the sheet and ends the session: the app shows the session-expired
        // alert.
        assertFalse(sheet.isShowing());
        AlertDialog expired = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.session_expire), shadowOf(expired).getMessage().toString());
        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // After the alert is accepted the page is signed out, and the shop accepts only the new
        // password.
        assertEquals(app.getString(R.string.title_login), text(R.id.profile_35_login_button));
        assertFalse(logsIn("secret-1"));
        assertTrue(logsIn("secret-22"));
    }

    @Test
    public void theAccountIsDeletedOnlyAfterConsent() {
        page().findViewById(R.id.btn_delete_account).performClick();
        ProfileFragment profile = shown(page().getSupportFragmentManager(), ProfileFragment.class);
        View consent = shown(profile.getChildFragmentManager(), Dialogs.class).requireView();
        Button delete = consent.findViewById(R.id.delete_button);
        // The delete button starts disabled and is enabled only by ticking the consent checkbox.
        assertFalse(delete.isEnabled());
        ((CheckBox) consent.findViewById(R.id.consent_checkbox)).setChecked(true);
        delete.performClick();
        Host.idle();

        assertEquals("Your account has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.title_login), text(R.id.profile_35_login_button));
        // The shop no longer accepts the deleted account's password.
        assertFalse(logsIn("secret-1"));
    }

    @Test
    public void withTheBackEndUnreachableTheAccountStays() throws Exception {
        List<Throwable> unhandled = new ArrayList<>(); // what would crash the app
        // Collects errors that reach RxJavaPlugins.onError; the test expects none, as such errors
        // would crash the app.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        // The client info is copied through a string before base_url is changed, so the object
        // toJson returned is not modified; port 1 makes the connection fail.
        AppConfig.clientBasicInfo = new ClientBasicInfo(new JSONObject(AppConfig.clientBasicInfo.toJson().toString())
                .put("base_url", "https://backend.garlania.example:1/"));
        ((ProfileFragment) AppConfig.fragmentStack.peek()).onDeleteConfirmed();
        Host.idle();

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Failed to connect"));
        assertEquals(List.of(), unhandled);
        // the app keeps the customer signed in, and the page no longer waits
        assertTrue(app.getSharedPreferences("user_new_basic_details", Context.MODE_PRIVATE).contains("CUSTOMERNEWOBJECT"));
        assertNotEquals(View.VISIBLE, AppConfig.fragmentStack.peek().requireView().findViewById(R.id.loaderCnt).getVisibility());
        assertTrue(logsIn("secret-1"));
    }

    @Test
    public void editedNamesReachTheShopAndThePage() throws Exception {
        page().findViewById(R.id.btn_edit_profile).performClick();
        Intent edit = shadowOf(page()).getNextStartedActivity();
        // The edit button opens a new MainMenuContainerActivity whose feature_details selects the
        // edit_profile_info container.
        assertEquals("edit_profile_info", new JSONObject(edit.getStringExtra("feature_details")).getString("container_id"));
        MainMenuContainerActivity editor = Robolectric.buildActivity(MainMenuContainerActivity.class, edit).setup().get();
        View form = shown(editor.getSupportFragmentManager(), EditProfileFragment.class).requireView();
        assertEquals("Jane", ((EditText) form.findViewById(R.id.profile_first_name)).getText().toString());
        type(form, R.id.profile_first_name, "Joanna");
        type(form, R.id.profile_phone, "+49 30 1234567");
        form.findViewById(R.id.profile_save).performClick();
        Host.idle();

        assertTrue(editor.isFinishing());
        // The page shows the new first name with the last name "Tester" that account() registered.
        assertEquals("Joanna Tester", text(R.id.profile_35_user_name));
        Customer inShop = new CustomerFetcher(app).fetch(SDKUtility.getCustomer().accessToken);
        assertEquals("Joanna", inShop.firstName);
        // The phone typed with spaces reaches the shop without them.
        assertEquals("+49301234567", inShop.phone);
    }

    @Test
    public void addressesAreAddedAndOneIsPickedAsDefault() {
        page().findViewById(R.id.profile_35_address_relativeLayout).performClick();
        AddressListFragment sheet = shown(page().getSupportFragmentManager(), AddressListFragment.class);
        View book = sheet.requireView();
        // Each pass opens the add form, fills it and saves, so two addresses are created in this
        // order.
        for (String street : new String[] {"Hauptstr. 1", "Ringweg 7"}) {
            book.findViewById(R.id.address_add).performClick();
            type(book, R.id.address_first_name, "Jane");
            type(book, R.id.address_line, street);
            type(book, R.id.address_city, "Berlin");
            type(book, R.id.address_country, "Germany");
            book.findViewById(R.id.address_save).performClick();
        }
        ViewGroup rows = book.findViewById(R.id.address_list_rows);
        assertEquals(2, rows.getChildCount());
        // The first address added becomes the default and its row ends with the default_address
        // text.
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().endsWith(app.getString(R.string.default_address)));

        // Picking the second row makes it the default, in the signed-in customer and in the local
        // database.
        rows.getChildAt(1).performClick();
        Host.idle();
        assertEquals("Ringweg 7", SDKUtility.getCustomer().defaultAddress.getAddress1());
        for (AddressModel address : new ShopifyDbHelper(app).getAddresses(-1, email)) {
            // Exactly one stored address is default, and it is the one picked.
            assertEquals(address.getAddress1().equals("Ringweg 7"), address.isDefault());
        }
    }

    @Test
    public void theRowsAndTheIntegrationComeFromTheAccountConfig() throws Exception {
        ViewGroup rows = page().findViewById(R.id.profile_35_features_integrations);
        // Three rows: notifications, about us, and a third row (the cart row used in AccountTest).
        assertEquals(3, rows.getChildCount());
        assertEquals("Notifications", ((TextView) rows.getChildAt(0).findViewById(R.id.profile_35_line_item_title_textview)).getText());
        assertEquals("About us", ((TextView) rows.getChildAt(1).findViewById(R.id.profile_35_line_item_title_textview)).getText());
        // i moves to the next row only once the current icon has a drawable; wait counts every
        // retry across all rows, so the whole loop may take at most 100 rounds of 50 ms.
        for (int i = 0, wait = 0; i < rows.getChildCount(); wait++) { // each row's icon: the CDN's placeholder, which Picasso loads on its threads
            if (((ImageView) rows.getChildAt(i).findViewById(R.id.profile_35_line_item_imageView)).getDrawable() != null) i++;
            else {
                assertTrue(wait < 100);
                // The real sleep lets the loader threads work; idling the main looper then
                // delivers their results to the views.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
        }
        ViewGroup integrations = page().findViewById(R.id.profile_top_integrations);
        WebView rewards = integrations.getChildAt(0).findViewById(R.id.webview_1_webview);
        // The rewards integration's HTML is rendered with the signed-in customer's first name.
        assertTrue(shadowOf(rewards).getLastLoadDataWithBaseURL().data.contains("Hello Jane"));

        rows.getChildAt(1).performClick();
        JSONObject opened = new JSONObject(shadowOf(page()).getNextStartedActivity().getStringExtra("feature_details"));
        assertEquals("about", opened.getString("app_feature_id"));
        // The about row opens the feature "about" in container "4", as given by the account
        // config.
        assertEquals("4", opened.getString("container_id"));
    }
}
