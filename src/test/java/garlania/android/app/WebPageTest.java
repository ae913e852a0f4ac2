/*
 * Opens MainMenuContainerActivity on web page features (container "4") and checks what its WebView
 * loads, what its JavaScript bridge and its WebViewClient do, and how it goes back through pages.
 * open builds the container from a feature JSON, stores its controller for teardown and idles;
 * page returns the shadow of the container's WebView so tests can read loaded URLs, data and the
 * registered interfaces. Feature JSON comes from AnalyticsTracker by app feature id, or is built
 * by hand. Teardown destroys only the container opened last, so a test that opens two destroys the
 * first itself.
 */
package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garlania.android.app.activities.LoginActivity;
import garlania.android.app.activities.ProductActivity;
import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.activities.SplashActivity;
import garlania.android.app.webpage.WebPageFragment;
import io.reactivex.plugins.RxJavaPlugins;
import privaza.android.baselib.model.CategoryModel;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.PaymentOptionsModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.AppConfig;

/** J12: the web page feature (container "4") against the stand-in back end's pages. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in a test that never opens a container, which teardown checks for.
     */
    private ActivityController<MainMenuContainerActivity> controller;

    @Before
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
        RxJavaPlugins.reset();
    }

    /** The container opened on one feature, as the start, a feature link or a caller waiting for a result opens it. */
    private MainMenuContainerActivity open(JSONObject feature) {
        // The whole feature goes in as one JSON string under "feature_details", the same extra the
        // bridge test reads back from an in-app link.
        Intent intent = new Intent(app, MainMenuContainerActivity.class).putExtra("feature_details", feature.toString());
        // Assigning here replaces any earlier controller, which is why a test must destroy the
        // earlier container itself before opening another.
        controller = Robolectric.buildActivity(MainMenuContainerActivity.class, intent).setup();
        Host.idle();
        return controller.get();
    }

    private static ShadowWebView page(Activity container) {
        return shadowOf((WebView) container.findViewById(R.id.webview_1_webview));
    }

    private JSONObject feature(String appFeatureId) throws Exception {
        // Looks up the configured feature JSON by its app feature id; the tests only use ids the
        // configuration contains.
        return new JSONObject(AnalyticsTracker.getInstance(app).getFeatureJson(appFeatureId));
    }

    @Test
    public void loadsByGetAndByPostAndThePaymentResultGoesBackToTheCaller() throws Exception {
        MainMenuContainerActivity about = open(feature("about"));
        assertEquals("About us", about.getSupportActionBar().getTitle());
        // A page fetched by GET is loaded straight from its URL.
        assertEquals("https://backend.garlania.example/pages/about", page(about).getLastLoadedUrl());
        // Destroyed here because the next open overwrites the controller that teardown would
        // otherwise destroy.
        controller.pause().stop().destroy();

        // the web checkout: the page is asked for by POST with what is paid
        JSONObject elements = new JSONObject().put("url", "https://backend.garlania.example/pages/pay")
                .put("request_method", "POST").put("amount", "79.80").put("currency", "EUR").put("email", "ada@example.com");
        MainMenuContainerActivity pay = open(new JSONObject().put("feature_id", "webview").put("app_feature_id", "web_checkout")
                .put("feature_name", "Pay").put("container_id", "4").put("elements_json", elements));
        // A POST page is not loaded by URL; its fetched HTML is loaded as data with a base URL,
        // and the amount and currency appear in it.
        String html = page(pay).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Order total: 79.80 EUR"));

        // the page's Pay button hands its order to the bridge
        Matcher order = Pattern.compile("AndroidBridge\\.success\\(JSON\\.stringify\\((\\{.*?\\})\\)\\)").matcher(html);
        assertTrue(order.find());
        ((WebPageFragment.JsBridge) page(pay).getJavascriptInterface("AndroidBridge")).success(order.group(1));
        // Runs main-looper work posted up to one second ahead, so a delayed finish has happened
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        Intent result = shadowOf(pay).getResultIntent();
        // The result carries the order's order_name as "orderId" and a payment model named "Card".
        assertEquals(new JSONObject(order.group(1)).getString("order_name"), result.getStringExtra("orderId"));
        PaymentOptionsModel paidWith = result.getParcelableExtra(app.getString(R.string.tag_payment_model));
        assertEquals("Card", paidWith.getName());
    }

    @Test
    public void aJsonAnswerLoadsTheUrlItGives() throws Exception {
        MainMenuContainerActivity giftCards = open(feature("gift_cards"));
        // This page's answer is JSON naming a URL with a session parameter, and the web view loads
        // that URL.
        assertTrue(page(giftCards).getLastLoadedUrl().startsWith("https://backend.garlania.example/pages/gift-cards?session="));
    }

    @Test
    public void theBridgeLogsInOpensPagesSharesAndGoesBack() throws Exception {
        MainMenuContainerActivity about = open(feature("about"));
        WebPageFragment.JsBridge bridge = (WebPageFragment.JsBridge) page(about).getJavascriptInterface("AndroidBridge");

        bridge.redirectTo("{\"app_feature_id\":\"loginscreen\"}");
        // Asking for the login screen starts LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(), shadowOf(about).getNextStartedActivityForResult().intent.getComponent().getClassName());

        bridge.openURLNew("{\"type\":\"in_app\",\"url\":\"https://backend.garlania.example/pages/lookbook\",\"title\":\"Lookbook\"}");
        // An in-app link opens a new container on container "4", with the link as its webview_url.
        JSONObject opened = new JSONObject(shadowOf(about).getNextStartedActivity().getStringExtra("feature_details"));
        assertEquals("4", opened.getString("container_id"));
        assertEquals("https://backend.garlania.example/pages/lookbook", opened.getJSONObject("elements_json").getString("webview_url"));

        bridge.openURLNew("{\"type\":\"browser\",\"url\":\"https://backend.garlania.example/pages/about\"}");
        // A browser link starts an intent whose data is the URL itself.
        assertEquals("https://backend.garlania.example/pages/about", shadowOf(about).getNextStartedActivity().getDataString());

        bridge.shareData("Linen shirt https://garlania.myshopify.com/products/linen-shirt");
        Intent chooser = shadowOf(about).getNextStartedActivity();
        // Sharing wraps a text intent in a chooser, passing the text exactly as given.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Linen shirt https://garlania.myshopify.com/products/linen-shirt",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        bridge.redirectTo("{\"app_feature_id\":\"previousmenu\"}");
        // Redirecting to the previous menu finishes the container.
        assertTrue(about.isFinishing());
    }

    @Test
    public void shopLinksPhoneMailAndOtherSitesAreTakenOutOfThePage() throws Exception {
        MainMenuContainerActivity about = open(feature("about"));
        WebView webView = about.findViewById(R.id.webview_1_webview);
        WebViewClient client = page(about).getWebViewClient();

        // Returning true means the client handled the URL itself; a shop collection path opens
        // ProductActivity with the last path segment as the category handle.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://garlania.myshopify.com/collections/featured"));
        Intent collection = shadowOf(about).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), collection.getComponent().getClassName());
        assertEquals("featured", ((CategoryModel) collection.getParcelableExtra(app.getString(R.string.categorymodel))).getHandle());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://garlania.myshopify.com/products/linen-shirt"));
        Intent product = shadowOf(about).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
        // A shop product path opens the product page, with the product handle taken from the path.
        assertEquals("linen-shirt", ((ProductModel) product.getParcelableExtra("TAG")).getProductHandle());

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:hello@garlania.example"));
        assertEquals("mailto:hello@garlania.example", shadowOf(about).getNextStartedActivity().getDataString());

        // The call permission is granted first, so a tel: link starts ACTION_CALL with the number
        // as data.
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+4930123456"));
        Intent call = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+4930123456", call.getDataString());

        // other sites open outside the web view; the shop's and the back end's own pages stay in it
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/offers"));
        Intent outside = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/offers", outside.getDataString());

        // False leaves these URLs for the WebView to load inside the page.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://backend.garlania.example/pages/lookbook"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://garlania.myshopify.com/pages/faq"));
    }

    @Test
    public void pagesFollowedInThePageAreGoneBackThrough() throws Exception {
        MainMenuContainerActivity about = open(feature("about"));
        WebView webView = about.findViewById(R.id.webview_1_webview);
        WebViewClient client = page(about).getWebViewClient();
        // the web view keeps each page it loads in its history, then reports it finished
        for (String next : new String[] {"https://backend.garlania.example/pages/about",
                "https://backend.garlania.example/pages/lookbook", "https://backend.garlania.example/pages/stores"}) {
            // Each URL is put into the history first and then reported finished, in that order,
            // for three pages.
            page(about).pushEntryToHistory(next);
            client.onPageFinished(webView, next);
        }

        // With three pages in the history there is an earlier page to go back to.
        assertTrue(webView.canGoBack());
    }
}
