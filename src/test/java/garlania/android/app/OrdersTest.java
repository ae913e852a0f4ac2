package garlania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.cart2.OrdersFetchTask;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.activities.SplashActivity;
import io.reactivex.plugins.RxJavaPlugins;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ConfigModel;

/** J14: the signed-in customer's orders, a page at a time, through OrdersFetchTask. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        Host.start();
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    @After
    public void stop() {
        RxJavaPlugins.reset();
    }

    /** Places an order through the shop's Admin API, as the shop does when a checkout completes. */
    static void placeOrder(String customerId, long variantId, int quantity) throws Exception {
        admin("orders.json", "{\"order\":{\"customer\":{\"id\":\"" + customerId + "\"},\"line_items\":[{\"variant_id\":" + variantId
                + ",\"quantity\":" + quantity + "}]}}", 201);
    }

    /** A call to the shop's Admin API (path under /admin/api/2022-04/); answers the body, after checking the status. */
    static String admin(String path, String body, int status) throws Exception {
        Request request = new Request.Builder().url("https://garlania.myshopify.com/admin/api/2022-04/" + path)
                .header("Authorization", okhttp3.Credentials.basic("stand-in-admin-key", "stand-in-admin-password"))
                .post(RequestBody.create(MediaType.get("application/json"), body)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(status, response.code());
            return response.body().string();
        }
    }

    private Object[] fetch(String cursor) {
        Object[] answer = new Object[2];
        new OrdersFetchTask(app, cursor, new TaskCallback() {
            @Override public void onTaskCompleted(Object response) { answer[0] = response; }
            @Override public void onTaskFailed(Object response) { answer[1] = response; }
        }).execute();
        ShadowLooper.idleMainLooper();
        return answer;
    }

    @Test
    public void threeOrdersComeOverTwoPagesNewestFirst() throws Exception {
        String email = "orders-" + System.nanoTime() + "@example.com";
        Customer customer = new CustomerFetcher(app).register("Olga", "Orders", email, "secret-1");
        placeOrder(customer.id, 8001, 1);
        placeOrder(customer.id, 8004, 2);
        placeOrder(customer.id, 8002, 3);

        Object[] a = fetch("");
        assertNull(a[1]);
        ConfigModel first = (ConfigModel) a[0];
        List<Customer.Order> page = (ArrayList<Customer.Order>) first.object1;
        assertEquals(2, page.size());
        assertEquals(false, first.object3);
        assertEquals(3, page.get(0).lineItems.get(0).quantity);
        assertEquals("UNFULFILLED", page.get(0).fulfillmentStatus);
        assertEquals("49.00", page.get(1).totalPrice.toPlainString());

        ConfigModel second = (ConfigModel) fetch((String) first.object2)[0];
        List<Customer.Order> last = (ArrayList<Customer.Order>) second.object1;
        assertEquals(1, last.size());
        assertEquals(true, second.object3);
        assertEquals(Integer.valueOf(page.get(1).orderNumber - 1), last.get(0).orderNumber);
    }

    @Test
    public void noCustomerNoOrders() {
        SDKUtility.getInstance(app).setCustomer(null);
        Object[] answer = fetch("");
        assertNull(answer[0]);
        assertTrue(String.valueOf(answer[1]).contains("signed in"));
    }
}
