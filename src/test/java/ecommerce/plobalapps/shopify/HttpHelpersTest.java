/*
 * Checks the cart2 HTTP helpers. Each helper returns an Observable, which the tests read
 * synchronously or through a TestObserver. A SplashActivity is set up before each test, and the
 * shared payload carries order_id. One test checks each helper's successful answer. A second
 * checks that a refused URL ends in an error with an empty message and no value. A third checks
 * that disposing a call before it finishes sends no error to RxJava's global error handler.
 */
package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.cart2.ApiGetRequest;
import ecommerce.plobalapps.shopify.cart2.JsonPoster;
import ecommerce.plobalapps.shopify.cart2.PostJsonObject;
import ecommerce.plobalapps.shopify.cart2.PostJsonObjectUtf8;
import ecommerce.plobalapps.shopify.cart2.PostJsonObjectV2;
import ecommerce.plobalapps.shopify.cart2.PostJsonString;
import ecommerce.plobalapps.shopify.cart2.ShopGetRequest;
import ecommerce.plobalapps.shopify.cart2.UrlGetRequest;
import garlania.android.app.activities.SplashActivity;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import standin.StandInServer;

/** The HTTP helpers send their headers and body to the servers the code calls and hand on the answer; any other status is an error. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {
    /**
     * Every helper is expected to fail on MISSING. The three other URLs are expected to answer, as
     * the assertions below require.
     */
    private static final String MISSING = "https://backend.garlania.example/none",
            NOTIFICATIONS = "https://backend.garlania.example/notifications",
            SEARCH = "https://scripts.shop-backend.example/Scripts/search?store=garlania.myshopify.com&q=scarf",
            FULFILMENTS = "https://scripts.shop-backend.example/Scripts/read-fulfillment?store=garlania.myshopify.com";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the body for the POST helpers. JUnit makes a new instance for each test, so settings
     * fills a fresh object each time.
     */
    private final JSONObject payload = new JSONObject();

    @BeforeClass
    public static void startServer() {
        // Because this method is static under @BeforeClass, the server starts once for all tests
        // in the class.
        StandInServer.start();
    }

    @Before
    public void settings() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        payload.put("order_id", "5001");
    }

    /**
     * Blocks for the first emitted value. Helpers emit either a JSONObject or a String, and a
     * String is parsed, so a body that is not JSON throws JSONException here.
     */
    private static JSONObject answer(Observable<?> call) throws Exception {
        Object answer = call.blockingFirst();
        return answer instanceof JSONObject ? (JSONObject) answer : new JSONObject((String) answer);
    }

    @Test
    public void eachHelperSendsItsHeadersAndBody() throws Exception {
        // the app back end knows the app by its App-Id header, which only the API helper sends
        assertTrue(answer(new ApiGetRequest(NOTIFICATIONS, app).fetchWithHeaders()).has("unread_count"));
        // The same notifications URL, sent through the plain helper, is refused and surfaces as an
        // error whose message is empty.
        new UrlGetRequest().fetchUrl(NOTIFICATIONS).test().assertError(e -> e.getMessage().isEmpty());
        // fetchUrl emits the raw body text, so this checks it with contains instead of parsing it.
        assertTrue(new UrlGetRequest().fetchUrl("https://cdn.shop.example/assets/json/countries.json").blockingFirst().contains("Germany"));
        // Asserts only that the search found something, not which products it found.
        assertTrue(answer(new ShopGetRequest(SEARCH).fetchWithShopHeader()).getInt("total_results") > 0);

        // the shop back end reads the shop header and the payload wrapped in json_data
        assertEquals(5001, answer(new JsonPoster(app, payload, FULFILMENTS).postJson()).getInt("order_id"));
        // The payload holds order_id as the string "5001". JSONObject.getInt coerces it, so both
        // posters pass when the server echoes it back.
        assertEquals(5001, answer(new PostJsonString(app, payload, FULFILMENTS).postJsonString()).getInt("order_id"));
        // The three PostJsonObject variants are checked the same way against SEARCH, and each must
        // answer with a non-empty items array.
        for (Observable<JSONObject> asIs : List.of(new PostJsonObject(app, payload, SEARCH).postJsonObject(),
                new PostJsonObjectUtf8(app, payload, SEARCH).postJsonObject(), new PostJsonObjectV2(app, payload, SEARCH).postJsonObject())) {
            assertTrue(answer(asIs).getJSONArray("items").length() > 0);
        }
    }

    @Test
    public void aStatusOtherThan2xxIsAnError() {
        // All eight helpers are run against MISSING. Each must emit no value and end in an error
        // with an empty message.
        for (Observable<?> call : List.of(new ApiGetRequest(MISSING, app).fetchWithHeaders(), new ShopGetRequest(MISSING).fetchWithShopHeader(),
                new UrlGetRequest().fetchUrl(MISSING), new JsonPoster(app, payload, MISSING).postJson(),
                new PostJsonString(app, payload, MISSING).postJsonString(), new PostJsonObject(app, payload, MISSING).postJsonObject(),
                new PostJsonObjectUtf8(app, payload, MISSING).postJsonObject(), new PostJsonObjectV2(app, payload, MISSING).postJsonObject())) {
            call.test().assertNoValues().assertError(e -> e.getMessage().isEmpty());
        }
    }

    @Test
    public void aCallerThatHasLetGoGetsNoError() {
        // the caller lets go before the answer (a closed screen): the refused call's error goes nowhere
        List<Throwable> undelivered = new ArrayList<>();
        // Errors that can no longer reach a disposed observer go to RxJava's global handler.
        // Collecting them here lets the test prove there are none.
        RxJavaPlugins.setErrorHandler(undelivered::add);
        try {
            for (Observable<?> call : List.of(new JsonPoster(app, payload, MISSING).postJson(), new ApiGetRequest(MISSING, app).fetchWithHeaders(),
                    new PostJsonString(app, payload, MISSING).postJsonString(), new PostJsonObject(app, payload, MISSING).postJsonObject(),
                    new PostJsonObjectUtf8(app, payload, MISSING).postJsonObject(), new PostJsonObjectV2(app, payload, MISSING).postJsonObject())) {
                // test(true) subscribes and disposes at once, like a screen that closed before the
                // answer arrived.
                call.test(true);
            }
        } finally {
            // Resetting in finally keeps the handler from leaking into later tests, even if
            // building a call throws.
            RxJavaPlugins.reset();
        }
        assertEquals(List.of(), undelivered);
    }
}
