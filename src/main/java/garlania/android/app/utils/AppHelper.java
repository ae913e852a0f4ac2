/*
 * Gathers the app and customer details that web pages and checkout behaviour pages are sent,
 * refreshes products from the Storefront API, adds products to the cart, tests order conditions
 * and maps a feature's container_id to its fragment. One lazily created instance is shared through
 * getInstance. It keeps no state of its own and reads the signed-in customer from SDKUtility and
 * the app's basic info from AppConfig. The JSON builders return a new object on each call, while
 * createFragment can write elements_json into the featureDetails it is given. fetchProducts runs
 * its queries off the main thread and answers through a TaskCallback.
 */
package garlania.android.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.shopify.buy3.GraphResponse;
import com.shopify.buy3.Storefront;
import com.shopify.graphql.support.ID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import ecommerce.plobalapps.shopify.checkoutquery.ProductDetailQuery;
import ecommerce.plobalapps.shopify.common.ImageQueryGenerator;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.model.Customer;
import garlania.android.app.R;
import garlania.android.app.activities.BaseActivity;
import garlania.android.app.activities.ProductDetailsActivity;
import garlania.android.app.orders.MyOrdersFragment;
import garlania.android.app.orders.PullNotificationsFragment;
import garlania.android.app.orders.CartFragment;
import garlania.android.app.orders.SettingsFragment;
import garlania.android.app.webpage.WebPageFragmentFactory;
import garlania.android.app.orders.EditProfileFragment;
import garlania.android.app.orders.ProfileFragment;
import garlania.android.app.orders.WishListFragment;
import garlania.android.app.services.RequestService;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.AddressModel;
import privaza.android.baselib.model.IntegrationsModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.ConfigModel;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.utils.ApiKeys;
import privaza.android.baselib.utils.AppConfig;

/** The app's details and the screen of each feature. */
public class AppHelper {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppHelper instance;

    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance.
     */
    public static synchronized AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    /**
     * Returns an empty object rather than null when the basic info has not been loaded, so callers
     * can read it without a null check.
     */
    public JSONObject getAppDetails(Context context) {
        return AppConfig.clientBasicInfo != null ? AppConfig.clientBasicInfo.toJson() : new JSONObject();
    }

    /** The signed-in customer (id, email, first_name, last_name; the address when given) for a web page; empty when signed out. */
    public JSONObject getCustomerJson(Context context, AddressModel address) throws JSONException {
        JSONObject json = new JSONObject();
        Customer customer = SDKUtility.getCustomer();
        if (customer != null) {
            json.put("customer_id", customer.id).put("email", customer.email)
                    .put("first_name", customer.firstName).put("last_name", customer.lastName);
        }
        // Gson writes the address under its field names (first_name, pincode, isDefault and so
        // on). The string is then parsed back into a JSONObject so that it nests as an object and
        // not as a string.
        if (address != null) json.put("address", new JSONObject(new Gson().toJson(address)));
        return json;
    }

    /** The app and the signed-in customer, as the app's web pages and integrations are sent them. */
    public JSONObject getAppData(Context context, AddressModel address) throws JSONException {
        // Unlike getCustomerJson, this reads app_id from AppConfig.clientBasicInfo directly, so
        // the basic info must be loaded before the call.
        JSONObject data = new JSONObject().put("app_id", AppConfig.clientBasicInfo.getApp_id()).put("platform", "android");
        // The SDK instance is obtained before the static customer is read, as isProfileComplete
        // also does.
        SDKUtility.getInstance(context);
        Customer customer = SDKUtility.getCustomer();
        if (customer != null) {
            data.put("customer_id", customer.id).put("email", customer.email)
                    .put("first_name", customer.firstName).put("last_name", customer.lastName);
        }
        return data;
    }

    /**
     * Returns the error-report key constant as it is.
     */
    public String getErrorTitle() {
        return ApiKeys.ERROR_REPORT_KEY;
    }

    public String getErrorMessage() {
        return ApiKeys.ERROR_REPORT_TOKEN;
    }

    /**
     * The products (by product_id) as the store has them now: every one given with fetchAll, else the
     * first. The callback gets the ArrayList of ProductModel (on the main thread with onMainThread, else
     * on the worker), or the failure's message, which showFailure also shows in a toast.
     */
    public void fetchProducts(Activity activity, ArrayList<ProductModel> products, boolean fetchAll,
                              boolean showFailure, boolean onMainThread, TaskCallback callback) {
        // Only the thread that results are delivered on depends on onMainThread; the queries
        // themselves always run on the io scheduler through subscribeOn below.
        Scheduler answerOn = onMainThread ? AndroidSchedulers.mainThread() : Schedulers.io();
        Observable.fromCallable(() -> {
            // The product query is built once, from the image source string and the detail image
            // width, and reused for every product.
            ProductDetailQuery detail = new ProductDetailQuery(ImageQueryGenerator.INSTANCE.getImageQuery(activity,
                    activity.getString(R.string.productDetailSource),
                    activity.getResources().getDimensionPixelSize(R.dimen.detailImageWidth)), null, activity);
            ArrayList<ProductModel> found = new ArrayList<>();
            // With fetchAll off, only the first product is queried. min(1, size) keeps an empty
            // list from throwing; in that case no query runs and an empty list is delivered.
            for (ProductModel product : fetchAll ? products : products.subList(0, Math.min(1, products.size()))) {
                String id = product.getProduct_id();
                GraphResponse<Storefront.QueryRoot> response = SDKUtility.getNoCacheGraphClient().queryGraph(Storefront.query(q ->
                        q.node(new ID("gid://shopify/Product/" + id.substring(id.lastIndexOf('/') + 1)), n -> n.onProduct(detail)))).execute();
                // The first GraphQL error aborts the whole batch: products already found are
                // dropped and the error's message goes to onTaskFailed.
                if (response.hasErrors()) throw new Exception(response.errors().get(0).message());
                // A node that is null or not a Product is skipped, so the result can hold fewer
                // models than were asked for.
                if (response.data().getNode() instanceof Storefront.Product) {
                    found.add(ProductDetailsActivity.toProduct((Storefront.Product) response.data().getNode()));
                }
            }
            return found;
        }).subscribeOn(Schedulers.io()).observeOn(answerOn).subscribe(callback::onTaskCompleted, e -> {
            // The toast goes through runOnUiThread because the error can arrive on the io thread
            // when onMainThread is false.
            if (showFailure) activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show());
            // String.valueOf turns a null message into the text "null" instead of passing null on.
            callback.onTaskFailed(String.valueOf(e.getMessage()));
        });
    }

    /** The address (and the guest's e-mail) as a checkout behaviour page is sent it. */
    public JSONObject getAddressJson(Context context, AddressModel address, String guestEmail) throws JSONException {
        // Gson field names become the keys; with no address, only the e-mail (if any) is sent.
        JSONObject json = address != null ? new JSONObject(new Gson().toJson(address)) : new JSONObject();
        // A non-empty guest e-mail replaces any email key that the address itself carried.
        if (!TextUtils.isEmpty(guestEmail)) json.put("email", guestEmail);
        return json;
    }

    /** The cart lines (variant, quantity, title) and the integrations, as a checkout behaviour page is sent them. */
    public JSONObject getCartJson(Context context, ArrayList<ShoppingCartItem> items, ArrayList<IntegrationsModel> integrations) throws JSONException {
        JSONArray lines = new JSONArray();
        for (ShoppingCartItem item : items) {
            // Each item must have its product set, because the title is read from it.
            lines.put(new JSONObject().put("variant_id", item.getVariant_id()).put("quantity", item.getQuantity())
                    .put("title", item.getProduct().getTitle()));
        }
        JSONObject cart = new JSONObject().put("items", lines);
        if (integrations != null) {
            // Each integration becomes a top-level key named by its type. A later integration of
            // the same type overwrites an earlier one, and a type of "items" would replace the
            // lines array.
            for (IntegrationsModel integration : integrations) cart.put(integration.getType(), integration.getValue());
        }
        return cart;
    }

    /** Puts each product's first variant in the cart (request 9 add), showing the dialog meanwhile. */
    public void addToCart(Activity activity, ArrayList<ProductModel> products, AlertDialog progressDialog,
                          boolean showFailure, boolean onMainThread, TaskCallback callback) {
        // The dialog is shown and dismissed within this one call, around the loop.
        if (progressDialog != null) progressDialog.show();
        for (ProductModel product : products) {
            // Products with no variants are skipped; each of the others adds one unit of its first
            // variant.
            if (product.getVariantList() == null || product.getVariantList().isEmpty()) continue;
            ShoppingCartItem item = new ShoppingCartItem();
            item.setProduct(product);
            item.setVariant_id(product.getVariantList().get(0).getVariants_Id());
            item.setQuantity(1);
            // The activity must be a BaseActivity, since each item is handed to its
            // performCartAction with RequestService.CART under the add tag.
            Bundle bundle = new Bundle();
            bundle.putString("TAG", activity.getString(R.string.add));
            bundle.putParcelable(activity.getString(R.string.cart_item), item);
            ((BaseActivity) activity).performCartAction(RequestService.CART, bundle);
        }
        if (progressDialog != null) progressDialog.dismiss();
        // The callback receives the products list exactly as it was passed, including any products
        // skipped for having no variants.
        callback.onTaskCompleted(products);
    }

    /**
     * Whether an order (configModel.object3) meets every condition: {"key": "financial_status" or
     * "fulfillment_status", "values": [statuses]}. No conditions: true.
     */
    public boolean checkConditions(JSONArray conditions, ConfigModel configModel) throws JSONException {
        // configModel.object3 must be a Customer.Order or null; a null order works only when there
        // are no conditions.
        Customer.Order order = (Customer.Order) configModel.object3;
        // A null or empty conditions array lets the loop end at once, so the method returns true.
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            String key = condition.getString("key");
            // Any other key gives null, which no listed value equals, so that condition fails.
            String value = key.equals("financial_status") ? order.financialStatus : key.equals("fulfillment_status") ? order.fulfillmentStatus : null;
            JSONArray values = condition.getJSONArray("values");
            boolean found = false;
            // Stops at the first match. Example:
            // {"key":"financial_status","values":["paid","refunded"]} with an order whose
            // financialStatus is "refunded" matches at j = 1.
            for (int j = 0; j < values.length() && !found; j++) found = values.getString(j).equals(value);
            // A single unmatched condition fails the whole check.
            if (!found) return false;
        }
        return true;
    }

    /** The fragment for the feature's container_id, or null when this app has no such screen. */
    public Fragment createFragment(Activity activity, JSONObject featureDetails) {
        // optString gives "" for a missing container_id, which falls to default and returns null.
        switch (featureDetails.optString("container_id")) {
            case "CONTAINER_SETTINGS":
                return new SettingsFragment();
            case "4":
                // Web page features are given the whole feature JSON as a string.
                return new WebPageFragmentFactory().createPageFragment(featureDetails.toString());
            case "31":
                return new PullNotificationsFragment();
            case "5":
                return new ProfileFragment();
            case "edit_profile_info":
                return new EditProfileFragment();
            case "2":
                return new CartFragment();
            case "6":
                return new WishListFragment();
            case "1": // the checkout's payment: its web page (the checkout's own when none is named)
                try {
                    // The checkout's webUrl is filled in only when the feature names no page and a
                    // checkout exists. It is written into the caller's own featureDetails object.
                    if (!featureDetails.has("elements_json") && SDKUtility.getInstance(activity).getCheckoutNew() != null) {
                        featureDetails.put("elements_json", new JSONObject().put("webview_url",
                                SDKUtility.getInstance(activity).getCheckoutNew().webUrl));
                    }
                } catch (JSONException ignored) {
                }
                // On a JSON failure the page is still built from the details as they stand.
                return new WebPageFragmentFactory().createPageFragment(featureDetails.toString());
            case "CONTAINER_MY_ORDERS":
                return new MyOrdersFragment();
            default:
                return null;
        }
    }
}
