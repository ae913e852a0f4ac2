/*
 * Tests the fetchers that read countries, localization, order fulfilments and variant images from
 * the server started by StandInServer, plus the social login request against it. Each test builds
 * a fetcher, blocks on or subscribes to its Rx result, and checks the parsed models. Before every
 * test SplashActivity is launched and SDKUtility is initialised, so the fetchers see what app
 * start-up stores. Some tests first write shared preferences, a Bundle or global config
 * (AppConfig.clientBasicInfo) that the fetchers then read, so those writes must come before the
 * fetcher is built.
 */
package ecommerce.plobalapps.shopify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.shopify.buy3.GraphClient;

import io.reactivex.Observable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ecommerce.plobalapps.shopify.cart2.CountryFetcher;
import ecommerce.plobalapps.shopify.cart2.FulfillmentFetcher;
import ecommerce.plobalapps.shopify.cart2.LocalizationFetcher;
import ecommerce.plobalapps.shopify.cart2.ProductImageFetcher;
import ecommerce.plobalapps.shopify.cart2.SocialLoginRequester;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import ecommerce.plobalapps.shopify.model.CheckoutException;
import ecommerce.plobalapps.shopify.model.Customer;
import ecommerce.plobalapps.shopify.model.Fulfillment;
import ecommerce.plobalapps.shopify.model.OrderLineItem;
import garlania.android.app.activities.SplashActivity;
import privaza.android.baselib.model.ClientBasicInfo;
import privaza.android.baselib.model.CountryModel;
import privaza.android.baselib.model.ImageInfo;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.utils.AppConfig;
import standin.StandInServer;

/** Countries, localization, fulfilments, variant images and social login from the shop's servers. */
@RunWith(RobolectricTestRunner.class)
public class ShopDataFetchersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() {
        // Started once per class, so server-side state such as a password changed in one test can
        // still be seen by later tests in the same run.
        StandInServer.start();
    }

    @Before
    public void settings() {
        // The splash screen is driven through setup() so the app's start-up work has run before
        // any fetcher reads settings.
        Robolectric.buildActivity(SplashActivity.class).setup();
        SDKUtility.getInstance(app);
    }

    /**
     * Keeps the fetcher's order, so the assertions on these lists also check the order the fetcher
     * returns.
     */
    private static List<String> names(List<CountryModel> countries) {
        List<String> names = new ArrayList<>();
        for (CountryModel country : countries) names.add(country.getName());
        return names;
    }

    @Test
    public void countriesAreFilteredBySupportedCountriesAndAllCountriesAreStored() {
        // With no supported-countries filter and no Bundle, the full list of six countries is
        // emitted.
        assertEquals(6, new CountryFetcher(app, null).getCountries().blockingFirst().size());
        // Turns the filter on; commit() writes synchronously, so the next fetcher sees both keys.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(R.string.key_supported_countries_enabled), true)
                .putString(app.getString(R.string.key_supported_countries), "{\"Switzerland\":[\"CH\",\"CHF\"],\"Germany\":[\"DE\",\"EUR\"]}").commit();
        ArrayList<CountryModel> supported = new CountryFetcher(app, null).getCountries().blockingFirst();
        // The config lists Switzerland before Germany, yet Germany comes first, so the result
        // order does not follow the config map's key order.
        assertEquals(List.of("Germany", "Switzerland"), names(supported));
        assertEquals(0.19, supported.get(0).getTax(), 0.0001);
        // Provinces keep the order the server sends: Zürich before Geneva.
        assertEquals(List.of("Zürich", "Geneva"), names(supported.get(1).getProvinces()));

        Bundle all = new Bundle();
        all.putBoolean(app.getString(R.string.key_all_countries), true);
        // With key_all_countries set, the fetcher emits an empty list, and the full response is
        // stored through Utility instead.
        assertTrue(new CountryFetcher(app, all).getCountries().blockingFirst().isEmpty());
        String stored = Utility.getInstance(app).getAllCountriesResponse();
        assertTrue(stored.contains("\"Japan\"") && stored.contains("\"Switzerland\""));
    }

    @Test
    public void localizationListsTheCountriesWithTheirCurrencies() throws Exception {
        // Uses the no-cache client, so the answer comes from the server and not from a cached
        // query.
        JSONArray countries = new LocalizationFetcher(SDKUtility.getNoCacheGraphClient()).fetchLocalization(app, "garlania.myshopify.com", "EUR").blockingGet();
        assertEquals(6, countries.length());
        // Germany is the first entry and is marked selected; Switzerland sits at index 3.
        JSONObject germany = countries.getJSONObject(0), switzerland = countries.getJSONObject(3);
        assertEquals("DE", germany.getString("country_code"));
        assertTrue(germany.getBoolean("selected"));
        assertEquals("CHF", switzerland.getString("currency_code"));
        assertEquals("Swiss Franc", switzerland.getString("currency_name"));
    }

    @Test
    public void fulfilmentsOfAnOrderCarryTrackingAndLinePrices() {
        // Order "5001" with an empty JSONObject as its second argument.
        ArrayList<Fulfillment> fulfillments = new FulfillmentFetcher(app).fetchFulfillments("5001", new JSONObject()).blockingFirst();
        assertEquals(2, fulfillments.size()); // the cancelled shipment is left out
        Fulfillment dhl = fulfillments.get(0);
        // The first kept fulfilment carries the tracking number and a status URL built from it.
        assertEquals("JD014600003828", dhl.trackingNumber);
        assertEquals("https://track.shop.example/dhl/JD014600003828", dhl.statusUrl);
        OrderLineItem shirts = dhl.lineItems.get(0);
        assertEquals("8001", shirts.variantId);
        assertEquals("7001", shirts.sku);
        assertEquals(2, shirts.quantity);
        // 2 of 3 shirts at 39.90, less 2 of the 3 shares of the line's 6.00 discount
        assertEquals(75.80, shirts.price.doubleValue(), 0.001);
        // The second fulfilment's single line has no discount share to subtract, so its price is
        // the plain line total of 24.50.
        assertEquals(24.50, fulfillments.get(1).lineItems.get(0).price.doubleValue(), 0.001);
    }

    /**
     * Builds product 7004 with tags that do not include via_enabled and passes the given JSON
     * config to the fetcher; returns the first emitted map.
     */
    private HashMap<String, ArrayList<ImageInfo>> toteImages(String config) throws Exception {
        ProductModel tote = new ProductModel();
        tote.setProduct_id("7004");
        tote.setTags("canvas, gift");
        return new ProductImageFetcher(app, tote, new JSONObject(config)).fetchProductImages().blockingFirst();
    }

    private static List<String> srcs(List<ImageInfo> images) {
        List<String> srcs = new ArrayList<>();
        // Strips everything up to "canvas-tote-" so only the distinguishing file name is compared.
        for (ImageInfo image : images) srcs.add(image.getSrc().replaceFirst(".*/canvas-tote-", ""));
        return srcs;
    }

    @Test
    public void variantImagesAreGroupedPerVariantWithTheShowcaseImages() throws Exception {
        // An empty config gives the defaults: the showcase image goes after each variant's own
        // image.
        HashMap<String, ArrayList<ImageInfo>> images = toteImages("{}");
        assertEquals(List.of("lifestyle.jpg"), srcs(images.get("showcase")));
        assertEquals(List.of("natural.jpg", "lifestyle.jpg"), srcs(images.get("8007")));
        assertEquals(List.of("black.jpg", "lifestyle.jpg"), srcs(images.get("8008")));
        // showcase_image_position "at_start" moves the showcase image before the variant image.
        assertEquals(List.of("lifestyle.jpg", "natural.jpg"), srcs(toteImages(
                "{\"variant_image_automator_config\":{\"showcase_image_position\":\"at_start\"}}").get("8007")));
        // showcase_images_to_skip of 1 drops the single showcase image, leaving only the variant
        // image.
        assertEquals(List.of("natural.jpg"), srcs(toteImages(
                "{\"variant_image_automator_config\":{\"showcase_images_to_skip\":1}}").get("8007")));
    }

    @Test
    public void aProductLeftOutOfTheImageAutomatorIsAnError() throws Exception {
        // include_selected restricts the automator to selected products; the tags decide which
        // ones are selected.
        String onlySelected = "{\"variant_image_automator_config\":{\"limit_on_product\":\"include_selected\"}}";
        ProductModel tote = new ProductModel();
        tote.setProduct_id("7004");
        tote.setTags("canvas, gift");
        // Tags without via_enabled: nothing is emitted and the stream fails.
        new ProductImageFetcher(app, tote, new JSONObject(onlySelected)).fetchProductImages().test().assertNoValues().assertError(Throwable.class);
        tote.setTags("canvas, via_enabled");
        // Adding the via_enabled tag makes the same product selected, and one image map is
        // emitted.
        new ProductImageFetcher(app, tote, new JSONObject(onlySelected)).fetchProductImages().test().assertValueCount(1);
    }

    private Customer customer(String password) throws Exception {
        // Only the id and email go through the constructor; names and password are set as fields
        // afterwards.
        Customer customer = new Customer("10157", null, null, "ada@example.com", null, null, null, null, null);
        customer.firstName = "Ada";
        customer.lastName = "Lovelace";
        customer.password = password;
        return customer;
    }

    private Observable<Customer> socialLogin(Customer customer, String type, String apiKey) throws Exception {
        // The api_key decides whether the server accepts the request; refusedCallsAreErrors sends
        // a different key to get a refusal.
        JSONObject appDetails = new JSONObject().put("api_key", apiKey).put("app_id", "garlania-android");
        return new SocialLoginRequester(app, appDetails, customer, type).requestSocialLogin();
    }

    @Test
    public void socialLoginAnswersTheCustomerWithThePasswordTheServerSent() throws Exception {
        // With no password and an empty type, the server issues a password of its own, longer than
        // five characters.
        String given = socialLogin(customer(null), "", "garlania-local-key").blockingFirst().password;
        assertTrue(given.length() > 5);
        // A second login for the same customer gets the same issued password back, not a new one.
        assertEquals(given, socialLogin(customer(null), "", "garlania-local-key").blockingFirst().password);
        // Type "UPDATE" with a password replaces the stored one, and every later plain login
        // returns the new value.
        assertEquals("n3w-Secret", socialLogin(customer("n3w-Secret"), "UPDATE", "garlania-local-key").blockingFirst().password);
        assertEquals("n3w-Secret", socialLogin(customer(null), "", "garlania-local-key").blockingFirst().password);
    }

    @Test
    public void refusedCallsAreErrors() throws Exception {
        // the shop's servers refuse: wrong admin password (no retry with it), unknown order, unknown app key
        AppConfig.clientBasicInfo = new ClientBasicInfo(AppConfig.clientBasicInfo.toJson().put("app_token", "wrong"));
        new CountryFetcher(app, null).getCountries().test().assertNoValues().assertError(Throwable.class);
        // Order "4999" is unknown to the server, so fetching its fulfilments fails.
        new FulfillmentFetcher(app).fetchFulfillments("4999", new JSONObject()).test().assertNoValues().assertError(Throwable.class);
        socialLogin(customer(null), "", "other-key").test().assertNoValues().assertError(Throwable.class);
        // a Storefront failure reaches the caller as a checkout error
        GraphClient wrongToken = GraphClient.builder(app).shopDomain("garlania.myshopify.com").accessToken("wrong").build();
        // A GraphClient built with a wrong access token makes the localization query fail, and the
        // error arrives as CheckoutException rather than a raw transport error.
        new LocalizationFetcher(wrongToken).fetchLocalization(app, "garlania.myshopify.com", "EUR").test().assertError(CheckoutException.class);
    }
}
