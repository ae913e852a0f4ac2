/*
 * Robolectric tests of app start-up and of the main container's feature navigation. start() runs
 * the splash screen and opens the container with the intent the splash queued. settings() opens
 * the container straight on the Settings feature. Both go through open(), which keeps the
 * controller so stop() can tear the activity down. Static state shared between tests, the fragment
 * stack in AppConfig and the chosen AppLocale, is reset before and after each test. Further tests
 * cover storing the install referrer, keeping the chosen locale across a configuration change, and
 * setting up the CleverTap SDK from stored credentials.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;

import androidx.appcompat.widget.SwitchCompat;

import com.clevertap.android.sdk.CleverTapAPI;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

import garlania.android.app.activities.SplashActivity;
import garlania.android.app.orders.ProfileFragment;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppDataHandler;
import privaza.android.baselib.utils.AppLocale;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<MainMenuContainerActivity> controller;

    @Before
    public void startClean() {
        // AppConfig.fragmentStack is static, so without this fragments pushed by an earlier test
        // would be peeked and counted here.
        AppConfig.fragmentStack.clear();
        Host.bindRequestService();
    }

    @After
    public void stop() {
        // The controller is only set once open() has run, so tests that never open the container
        // leave it null. Pause, stop and destroy in that order take the activity through its
        // normal shutdown.
        if (controller != null) controller.pause().stop().destroy();
        // The locale test sets this static field, and clearing it keeps German from carrying into
        // later tests.
        AppLocale.locale = null;
    }

    /** Splash reads the settings and opens the container with the first launch feature. */
    private MainMenuContainerActivity start() {
        // setup() runs create, start and resume, so by the time it returns the splash has queued
        // its next activity and called finish.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertTrue(splash.isFinishing());
        return open(next);
    }

    /** The settings feature, opened after the start as the account page's settings row does. */
    private MainMenuContainerActivity settings() {
        // The splash runs only for its start-up side effects. Its queued intent is ignored, and
        // the container is opened on a hand-built Settings feature instead.
        Robolectric.buildActivity(SplashActivity.class).setup();
        return open(new Intent(RuntimeEnvironment.getApplication(), MainMenuContainerActivity.class)
                .putExtra("feature_details", "{\"feature_name\":\"Settings\",\"container_id\":\"CONTAINER_SETTINGS\"}"));
    }

    private MainMenuContainerActivity open(Intent intent) {
        // The controller is stored so that stop() and the push setting test can destroy this
        // instance.
        controller = Robolectric.buildActivity(MainMenuContainerActivity.class, intent).setup();
        // Fragment transactions are posted to the main looper. Idling it lets them commit before
        // the caller reads the fragment manager or the action bar title.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Every id and the name are the same string, so feature("Account") names the same feature as
     * the start-up account page, which the replacement test relies on.
     */
    private static JSONObject feature(String name) throws Exception {
        return new JSONObject().put("feature_id", name).put("app_feature_id", name)
                .put("feature_name", name).put("container_id", "CONTAINER_SETTINGS");
    }

    @Test
    public void startOpensTheFirstLaunchFeatureInTheContainer() {
        MainMenuContainerActivity container = start();
        assertEquals("Account", container.getSupportActionBar().getTitle());
        Fragment shown = container.getSupportFragmentManager().findFragmentById(R.id.main_frame_container);
        // The first launch feature is the account page, shown in the main frame with its title in
        // the action bar.
        assertTrue(shown instanceof ProfileFragment);
        assertTrue(shown.isVisible());
        assertNotNull(AppConfig.clientBasicInfo);
    }

    @Test
    public void backGoesToTheFeatureBelowThenLeaves() throws Exception {
        MainMenuContainerActivity container = start();
        // peek() reads the top of the stack without removing it, and after start() that is the
        // account fragment.
        Fragment account = AppConfig.fragmentStack.peek();
        container.openFeature(feature("Alerts"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment alerts = AppConfig.fragmentStack.peek();
        assertEquals("Alerts", container.getSupportActionBar().getTitle());
        // Opening a second feature hides the one below instead of removing it, so that fragment
        // can come back on back press.
        assertTrue(account.isHidden());

        // The first back pops Alerts: its fragment is removed and Account shows again, while the
        // activity stays open.
        container.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Account", container.getSupportActionBar().getTitle());
        assertFalse(account.isHidden());
        assertFalse(alerts.isAdded());
        assertFalse(container.isFinishing());

        // With one feature left, back finishes the activity instead of popping.
        container.onBackPressed();
        assertTrue(container.isFinishing());
    }

    @Test
    public void reopeningAStackedFeatureReplacesTheOldOne() throws Exception {
        MainMenuContainerActivity container = start();
        Fragment oldAccount = AppConfig.fragmentStack.peek();
        container.openFeature(feature("Alerts"));
        // Account is already on the stack under Alerts. Opening it again drops the old instance
        // and pushes a new one on top, so the stack holds Alerts and the new Account: size 2, not
        // 3.
        container.openFeature(feature("Account"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, AppConfig.fragmentStack.size());
        assertFalse(oldAccount.isAdded());
        assertTrue(AppConfig.fragmentStack.peek().isAdded());
        assertEquals("Account", container.getSupportActionBar().getTitle());
    }

    @Test
    public void pushSettingIsKeptWhenTheScreenComesBack() {
        MainMenuContainerActivity container = settings();
        SwitchCompat toggle = container.findViewById(R.id.notification_switch);
        // On a fresh start the switch is checked.
        assertTrue(toggle.isChecked());
        toggle.setChecked(false);
        // Destroying the activity before reopening shows that the unchecked state is read back
        // from storage, not kept in the view.
        controller.pause().stop().destroy();

        container = settings();
        assertFalse(((SwitchCompat) container.findViewById(R.id.notification_switch)).isChecked());
    }

    @Test
    public void aBadFeatureIsReportedNotCrashedOn() {
        // Clearing first means the check at the end only sees logs from this open().
        ShadowLog.clear();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainMenuContainerActivity.class)
                .putExtra("feature_details", "{not json");
        MainMenuContainerActivity container = open(intent);
        assertFalse(container.isFinishing());
        assertTrue(AppConfig.fragmentStack.isEmpty());
        assertFalse(ShadowLog.getLogsForTag("ErrorReport").isEmpty());
    }

    @Test
    public void installReferrerIsStoredAsDeepLink() {
        Application app = RuntimeEnvironment.getApplication();
        // This is a broadcast with the install-referrer action, whose receiver stores the
        // referrer.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=mail"));
        // The receiver runs on the main looper, so the broadcast is only delivered once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        String stored = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .getString(app.getString(R.string.deeplink_referrer_url), null);
        // The stored value is the deep-link host string, a slash, then the referrer unchanged, for
        // example host + "/utm_source=mail".
        assertEquals(app.getString(R.string.deep_link_host) + "/utm_source=mail", stored);
    }

    @Test
    public void chosenLocaleSurvivesAConfigurationChange() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's chosen language is German, while the incoming configuration says English.
        AppLocale.locale = Locale.GERMAN;
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        // onConfigurationChanged must reapply AppLocale.locale, so the resources end up in "de"
        // rather than the English the system passed.
        app.onConfigurationChanged(config);
        assertEquals("de", app.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void storedCleverTapCredentialsSetUpTheSdk() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // No credentials are stored yet, so no SDK instance exists.
        assertNull(AppDataHandler.getCleverTapInstance(app));
        app.getSharedPreferences("clever_tap", Context.MODE_PRIVATE).edit()
                .putString("clever_tap_account_id", "TEST-4R9-6K5-R76Z")
                .putString("clever_tap_access_token", "a12-b34").commit();
        // Running onCreate a second time makes the app read the "clever_tap" preferences again and
        // build the instance from them.
        app.onCreate();
        CleverTapAPI cleverTap = AppDataHandler.getCleverTapInstance(app);
        assertNotNull(cleverTap);
        assertEquals("TEST-4R9-6K5-R76Z", cleverTap.getAccountId());
    }
}
