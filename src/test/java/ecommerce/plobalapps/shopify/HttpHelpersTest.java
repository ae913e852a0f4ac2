package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.utils.AppConfig;
import standin.StandInServer;

/** The HTTP helpers send their headers and body and hand on the answer; any other status is an error. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {
    private static final String ECHO = "https://backend.garlania.example/echo", MISSING = "https://backend.garlania.example/none";
    private final Context app = RuntimeEnvironment.getApplication();
    private final JSONObject payload = new JSONObject();

    @BeforeClass
    public static void startServer() {
        StandInServer.start();
    }

    @Before
    public void settings() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        payload.put("order_id", "5001");
    }

    @After
    public void reset() {
        AppConfig.Flags.enabled = false;
    }

    /** The echo server's view of the request: method, headers, body. */
    private static JSONObject seen(Observable<?> call) throws Exception {
        Object answer = call.blockingFirst();
        return answer instanceof JSONObject ? (JSONObject) answer : new JSONObject((String) answer);
    }

    @Test
    public void eachHelperSendsItsHeadersAndBody() throws Exception {
        JSONObject get = seen(new ApiGetRequest(ECHO, app).fetchWithHeaders());
        JSONObject headers = get.getJSONObject("headers");
        assertEquals("GET", get.getString("method"));
        assertEquals("garlania-local-key", headers.getString("api-key"));
        assertEquals("garlania-android", headers.getString("app-id"));
        assertEquals("garlania.myshopify.com", headers.getString("x-plobal-shop-url"));
        assertEquals("116", headers.getString("code-version"));
        assertEquals("garlania.myshopify.com", seen(new ShopGetRequest(ECHO).fetchWithShopHeader()).getJSONObject("headers").getString("x-plobal-shop-url"));
        assertFalse(seen(new UrlGetRequest().fetchUrl(ECHO)).getJSONObject("headers").has("x-plobal-shop-url"));

        // the app's language goes along only when the app runs in a chosen language
        AppConfig.clientBasicInfo.selectedLanguage = new ClientBasicInfo.Language();
        AppConfig.clientBasicInfo.selectedLanguage.country_code = "de";
        assertFalse(seen(new JsonPoster(app, payload, ECHO).postJson()).getJSONObject("headers").has("app-language"));
        AppConfig.Flags.enabled = true;
        JSONObject wrapped = seen(new JsonPoster(app, payload, ECHO).postJson());
        assertEquals("de", wrapped.getJSONObject("headers").getString("app-language"));
        assertEquals("5001", wrapped.getJSONObject("body").getJSONObject("json_data").getString("order_id"));
        assertEquals("5001", seen(new PostJsonString(app, payload, ECHO).postJsonString()).getJSONObject("body").getJSONObject("json_data").getString("order_id"));

        for (Observable<JSONObject> asIs : List.of(new PostJsonObject(app, payload, ECHO).postJsonObject(),
                new PostJsonObjectUtf8(app, payload, ECHO).postJsonObject(), new PostJsonObjectV2(app, payload, ECHO).postJsonObject())) {
            JSONObject seen = seen(asIs);
            assertEquals("5001", seen.getJSONObject("body").getString("order_id"));
            assertEquals("garlania.myshopify.com", seen.getJSONObject("headers").getString("x-plobal-shop-url"));
        }
    }

    @Test
    public void aStatusOtherThan2xxIsAnError() {
        for (Observable<?> call : List.of(new ApiGetRequest(MISSING, app).fetchWithHeaders(), new ShopGetRequest(MISSING).fetchWithShopHeader(),
                new UrlGetRequest().fetchUrl(MISSING), new JsonPoster(app, payload, MISSING).postJson(),
                new PostJsonString(app, payload, MISSING).postJsonString(), new PostJsonObject(app, payload, MISSING).postJsonObject(),
                new PostJsonObjectUtf8(app, payload, MISSING).postJsonObject(), new PostJsonObjectV2(app, payload, MISSING).postJsonObject())) {
            call.test().assertNoValues().assertError(e -> e.getMessage().isEmpty());
        }
    }
}
