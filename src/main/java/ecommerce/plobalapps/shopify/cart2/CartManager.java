/*
 * Keeps a cart stored on the device in step with a cart held on the Shopify server, and reports
 * each outcome as an Android Message to a Messenger and, when one is given, to a TaskCallback.
 * Most entry points first fetch product data for the cart's variant ids and write each item's
 * availability into the ShopifyDbHelper database. They then create a server cart when no cart id
 * is stored, or fetch the stored cart, remove all of its lines and add the local items again. Each
 * server reply is kept in SDKUtility as the current cart, and its line items and discounts are
 * merged into the database before the refreshed item list is sent on. Every step runs as an RxJava
 * observer on a background scheduler and delivers on the main thread, so each next step starts
 * from the previous step's callback and not in sequence. The fields cartItems, callback and
 * variantIds carry state between these chained steps.
 */
package ecommerce.plobalapps.shopify.cart2;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.shopify.graphql.support.ID;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.model.Checkout;
import ecommerce.plobalapps.shopify.model.CheckoutLineItem;
import ecommerce.plobalapps.shopify.api.queries.products.CartVariantsQuery;
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.query.CartCreateQuery;
import ecommerce.plobalapps.shopify.search.CartSyncRequest;
import ecommerce.plobalapps.shopify.common.SDKUtility;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import privaza.android.baselib.base.BaseManager;
import privaza.android.baselib.callbacks.TaskCallback;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.Variant;
import privaza.android.baselib.utils.AlertHelper;
import privaza.android.baselib.utils.AppConfig;
import privaza.android.baselib.utils.AppDataHandler;
import privaza.android.baselib.utils.ErrorReportTask;
import privaza.android.baselib.utils.AppLogger;

public class CartManager extends BaseManager {
    /**
     * Receives every status message; messages carry messageWhat as their what code and a Bundle
     * with REQUEST_STATUS and, on success, the item list under "list".
     */
    private Messenger messenger=null;
    private Context context=null;
    /**
     * Set only by the second constructor; together with requestJson it makes loadProductsFromUrl
     * fetch products from a URL instead of by variant ids.
     */
    private JSONObject requestParams;
    private JSONObject requestJson;
    AlertHelper alertHelper=AlertHelper.getInstance();
    /**
     * Working copy of the cart items, overwritten by most steps from AppDataHandler or the
     * database before use, so its contents depend on which step ran last.
     */
    ArrayList<ShoppingCartItem> cartItems;
    private int messageWhat;
    /**
     * Set by updateCartLines and removeCartLines and read by later chained steps (reportFailure,
     * applyCartDiscounts, insertCartItems), so it can outlive the call that set it.
     */
    TaskCallback callback;
    /**
     * Comma-separated variant ids sent to CartVariantsQuery in loadCartProducts; set by the first
     * constructor or by rebuildVariantIds.
     */
    private String variantIds;
    /**
     * Holds the current server cart through setCart and getCart, which the remove and discount
     * steps read back.
     */
    private SDKUtility sdkUtility;
    /**
     * Builds a manager that loads products by the given variant ids; requestJson stays null, so
     * loadProductsFromUrl goes straight to loadCartProducts.
     */
    public CartManager(int message_what, Messenger messenger, Context context, String ids)
    {
        messageWhat=message_what;
        this.messenger=messenger;
        this.context=context;
        variantIds=ids;
        sdkUtility= SDKUtility.getInstance(context);
    }

    /**
     * Builds a manager that loads products from the "url" in jsonRequest with jsonParams;
     * variantIds stays null until rebuildVariantIds runs.
     */
    public CartManager(int message_what, Messenger messenger, Context context, JSONObject jsonRequest, JSONObject jsonParams)
    {
        messageWhat=message_what;
        this.messenger=messenger;
        this.context=context;
        requestJson=jsonRequest;
        requestParams=jsonParams;
        sdkUtility= SDKUtility.getInstance(context);
    }
    /**
     * Only a context is set here: messenger stays null and messageWhat stays 0, so this form
     * relies on the calls that take a TaskCallback.
     */
    public CartManager(Context context){
        this.context=context;
        sdkUtility= SDKUtility.getInstance(context);
    }
    /**
     * Entry point for a full cart load; which path runs depends on the constructor used.
     */
    public void loadProductsFromUrl() {

        if (requestJson != null) {
            try {
                // The {shop_url} placeholder is replaced by the myshopify domain; a missing "url"
                // key throws JSONException, which the outer catch turns into sendFailure.
                String url=requestJson.getString("url").replace("{shop_url}", AppConfig.clientBasicInfo.getMyshopify_domain());
                // The request runs on the io scheduler and its result arrives on the main thread,
                // where the Messenger replies and database writes happen.
                new CartSyncRequest(context,url,requestParams).getProducts().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                        .subscribe(new DisposableObserver() {
                            @Override
                            public void onNext(Object products) {
                                handleProducts((ArrayList<ProductModel>) products);
                            }

                            public void handleProducts(ArrayList<ProductModel> list){
                                try{
                                    // requestStatus true makes the availability pass send its item
                                    // list, and then a second message with only REQUEST_STATUS is
                                    // sent.
                                    onProductsLoaded(list,true);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            }
                            @Override
                            public void onError(Throwable e) {
                                try{
                                sendFailure();
                                }catch (Exception ignored){

                                }
                            }

                            @Override
                            public void onComplete() {

                            }

                        });
            } catch (Exception ed) {
                sendFailure();
            }
        } else {
            // Without a request JSON the cart is loaded by variant ids and then synced to the
            // server cart, with no forced reinsert.
            loadCartProducts(false);
        }

    }
    /** Tells the callback, when one is set, and the messenger that the cart request failed. */
    private void reportFailure() {
        if (callback != null) {
            callback.onTaskFailed("fail");
        }
        sendFailure();
    }

    /**
     * Sends a failure message even when no callback exists; a failed send, including a null
     * messenger, is caught and passed to ErrorReportTask.
     */
    public void sendFailure(){
        AppLogger.log("shopify", "Failed to get the cart response");

        Message msg = Message.obtain(null, messageWhat);
        Bundle b = new Bundle();
        b.putString("TAG", context.getString(R2.Keys.cart_tag));
        b.putBoolean("REQUEST_STATUS", false);
        // Bundle keys are unique, so this second put replaces the cart tag set above and receivers
        // read "list" under TAG.
        b.putString("TAG", "list");
        msg.setData(b);
        try {
            messenger.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(),"",getClass().getSimpleName()).execute();
        }
    }
    /**
     * The availability pass runs first in every case; only a true requestStatus sends messages, so
     * the variant-id path with false updates the database silently.
     */
    public void onProductsLoaded(ArrayList<ProductModel> list, boolean requestStatus) {
        try {
            updateCartVariants(list, requestStatus);
            if (requestStatus) {
                Message msg = Message.obtain(null, messageWhat);
                Bundle b = new Bundle();
                b.putBoolean("REQUEST_STATUS", requestStatus);
                msg.setData(b);
                messenger.send(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(),"",getClass().getSimpleName()).execute();
        }
    }

    /**
     * Matches each stored cart item against the fetched products by variant id, writes
     * availability and product JSON to the database, and for a true requestStatus sends the
     * matched items.
     */
    private void updateCartVariants(ArrayList<ProductModel> list, boolean requestStatus) {
        try {

            AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
            ShopifyDbHelper dbHelper = new ShopifyDbHelper(context);
            // Items come from AppDataHandler and are changed in place, while the AppDataHandler
            // list is later replaced from the database.
            cartItems = appDataHandler.getCartItems();
            Gson gson = new Gson();
            ArrayList<ShoppingCartItem> cartItemList = new ArrayList<>();
            if (cartItems != null && cartItems.size() > 0) {
                for (int i = 0; i < cartItems.size(); i++) {
                    ShoppingCartItem item = cartItems.get(i);

                    String id = item.getVariant_id();
                    boolean isAvailable=false;
                    // With an empty fetch result no item matches, so each item with a product is
                    // marked unavailable.
                    if (list.size() > 0) {
                        isAvailable=false;
                        for (int j = 0; j < list.size(); j++) {
                            ProductModel productModel = list.get(j);
                            ArrayList<Variant> variants = productModel.getVariantList();

                            for (int k = 0; k < variants.size(); k++) {
                                Variant variant = variants.get(k);
                                String fetchedVariantId = variant.getVariants_Id();
                                // Example: item variant "42" and a product whose variants are "41"
                                // and "42" give a match at k = 1, so variantIndex becomes 1 and
                                // the item's product copy holds only variant "42".
                                if (id.equals(fetchedVariantId)) {

                                    dbHelper.updateCartItemAvailability(item.getProduct().getProduct_id(),id,gson.toJson(productModel),true);
                                    try {
                                        // A clone is used so the single-variant list does not
                                        // change the fetched product; if cloning throws, the item
                                        // keeps the full fetched product.
                                        ProductModel pro = (ProductModel) productModel.clone();
                                        ArrayList<Variant> lis = new ArrayList<>();
                                        lis.add(variant);
                                        if(item.getProduct()!=null) {
                                            String type = item.getProduct().getProduct_type();
                                            // A non-empty product type already on the item is kept
                                            // over the fetched one.
                                            if(!TextUtils.isEmpty(type))
                                            pro.setProduct_type(type);
                                        }
                                        pro.setVariantList(lis);
                                        item.setProduct(pro);
                                    } catch (Exception e2) {
                                        item.setProduct(productModel);
                                    }
                                    if (item.getProduct() != null) {
                                        item.setVariant_id(fetchedVariantId);
                                        item.setVariantIndex(k);
                                        isAvailable=true;
                                        // This break leaves only the variant loop; the product
                                        // loop goes on, so a later product with the same variant
                                        // id would overwrite the item again.
                                        break;
                                    }else {
                                        isAvailable=true;
                                    }
                                }
                            }
                        }
                    }
                    // Items without a product are flagged unavailable in memory only, since the
                    // database call needs the product id.
                    if(!isAvailable && item.getProduct() != null)
                    {
                        dbHelper.updateCartItemAvailability(item.getProduct().getProduct_id(),id,gson.toJson(item.getProduct()),false);
                    }
                    item.setAvailableForSale(isAvailable);
                    cartItemList.add(item);
                }
                }
            // The shared item list is reloaded from the database so it reflects the availability
            // just written.
            appDataHandler.setCartItems(dbHelper.getCartItems());

            // Any exception above skips this message and only files an error report, so the
            // receiver gets no reply for that load.
            if (requestStatus) {
                Message msg = Message.obtain(null, messageWhat);
                Bundle b = new Bundle();
                b.putParcelableArrayList("list", cartItemList);
                b.putBoolean("REQUEST_STATUS", true);
                b.putString("TAG", context.getString(R2.Keys.cart_tag));
                msg.setData(b);
                messenger.send(msg);
            }

        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(),"",getClass().getSimpleName()).execute();
        }

    }
    /**
     * Merges the server cart's line items into the database, then publishes the refreshed list to
     * the callback and the messenger.
     */
    private void applyCartDiscounts(List<CheckoutLineItem> lineItems) {
        try {
            AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
            ShopifyDbHelper dbHelper = new ShopifyDbHelper(context);
            cartItems = appDataHandler.getCartItems();
            // Nothing is merged when the local cart or the server line list is empty, but the list
            // is still reloaded and sent below.
            if (cartItems != null && cartItems.size() > 0) {
                HashMap<String, Integer> plobalItemVariants = new HashMap<>();
                if (lineItems.size() > 0) {

                    // Line item ids are reset first so the upserts below assign the ids of this
                    // server cart only.
                    dbHelper.resetCartLineItemIds();
                    for (int k = 0; k < lineItems.size(); k++) {
                        dbHelper.upsertCartItem(lineItems.get(k), context,plobalItemVariants);
                    }
                    // A second pass is needed because it reads the plobalItemVariants map that the
                    // first pass fills for all line items.
                    for (int k = 0; k < lineItems.size(); k++) {
                        dbHelper.updateAvailableQuantity(lineItems.get(k),plobalItemVariants);
                    }
                    // Deletion runs last, after every line item has had a chance to update its
                    // row.
                    dbHelper.deleteUnavailableCartItems();
                }
            }
            cartItems = dbHelper.getCartItems();

            appDataHandler.setCartItems(cartItems);
            // The callback gets the cart stored in SDKUtility, not the item list sent in the
            // message.
            if(callback!=null){
                callback.onTaskCompleted(sdkUtility.getCart());
            }
            Message msg = Message.obtain(null, messageWhat);
            Bundle b = new Bundle();
            b.putParcelableArrayList("list", cartItems);
            // This flag tells the receiver that discount values changed along with the list.
            b.putBoolean("update_cart_discount_ui",true);
            b.putBoolean("REQUEST_STATUS", true);
            b.putString("TAG", context.getString(R2.Keys.cart_tag));
            msg.setData(b);
            messenger.send(msg);
        } catch (Exception e) {
            new ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(),"",getClass().getSimpleName()).execute();
        }

    }


    /**
     * Creates a new server cart from the given items; on success its id is saved so later loads
     * fetch this cart instead of creating another.
     */
    private void createCart(List<ShoppingCartItem> items) {
        new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).createCart(items, "", null, null).toObservable()
                .subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Checkout checkout) {
                handleCheckoutCreated(checkout);
            }

            public void handleCheckoutCreated(Checkout checkout) {
                AppLogger.d("ShopifyCart", "CreateSuccess");
                sdkUtility.setCart(checkout);
                // The id goes under cart_id_key, which loadCartProducts reads to choose between
                // creating and refreshing.
                alertHelper.putString(context, context.getPackageName(), context.getResources().getString(R2.Keys.cart_id_key), checkout.id);
                sdkUtility.calculateDiscountAmount(sdkUtility.getCart());
                // Discounts are calculated on the stored cart before its line items are merged, so
                // the sent list carries them.
                applyCartDiscounts(sdkUtility.getCart().lineItems);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.d("ShopifyCartCreateErr", e.getMessage());
                sendFailure();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Replaces the callback field for later steps; with reload false the updated cart leads to a
     * full reload and sync, otherwise the callback gets the updated cart directly.
     */
    public void updateCartLines(List<ShoppingCartItem> list, boolean reload, TaskCallback callback) {
        this.callback=callback;
        new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).updateCartLines(list).toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Checkout checkout) {
                handleCheckoutUpdated(checkout);
            }

            public void handleCheckoutUpdated(Checkout checkout) {
                if (checkout != null) {
                    AppLogger.d("ShopifyCart", "CartUpdateSuccess...." + checkout.lineItems.size() + "...." + list.size());
                    sdkUtility.setCart(checkout);
                    // A null checkout matches neither branch, so nothing is reported for it.
                    if(!reload){
                        rebuildVariantIds();
                        // the server cart is emptied and refilled from the local cart
                        loadCartProducts(false);
                    }else {
                        callback.onTaskCompleted(checkout);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.d("ShopifyCartLineUpdatErr", e.getMessage());
                if(callback!=null){
                    callback.onTaskFailed("failed");
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Fetches the stored server cart; a found cart is cleared and refilled from the local items, a
     * missing one is replaced by a new cart.
     */
    public void refreshCart() {
        new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).fetchCart().toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Checkout checkout) {
                handleCheckoutRefreshed(checkout);
            }

            public void handleCheckoutRefreshed(Checkout checkout) {
                // clearCart reads the cart stored here, so setCart has to come before it.
                if(checkout!=null){
                    sdkUtility.setCart(checkout);
                    clearCart();
                }else {
                    AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
                    cartItems = appDataHandler.getCartItems();
                    createCart(cartItems);
                }

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                AppLogger.d("ShopifyCartFetchErr", e.getMessage());
                AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
                cartItems = appDataHandler.getCartItems();
                // On a fetch error a new cart is created only when local items exist; an empty
                // cart ends here with no message.
                if (cartItems != null && cartItems.size() > 0) {
                    createCart(cartItems);
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Removes every line of the stored server cart, then adds the local database items again
     * through insertCartItems.
     */
    private void clearCart() {
        List<ID> idsToRemove = new ArrayList<>();

        for (int i = 0; i < sdkUtility.getCart().lineItems.size(); i++) {
            // Each line is removed by its cart line id, not by variant id.
            idsToRemove.add(new ID(sdkUtility.getCart().lineItems.get(i).cartLineItemId));
            AppLogger.d("CartRemoveId" + i, sdkUtility.getCart().lineItems.get(i).cartLineItemId + "...." + sdkUtility.getCart().lineItems.get(i).variantId);
        }
        new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).removeCartLines(idsToRemove).toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onNext(Checkout checkout) {
                handleCartCleared(checkout);
            }

                public void handleCartCleared(Checkout checkout){
                    AppLogger.d("ShopifyCart", "CartRemoveSuccess");
                    sdkUtility.setCart(checkout);
                    insertCartItems();
                }

            @Override
            public void onError(Throwable e) {
                AppLogger.d("ShopifyCartRemoveErr", e.getMessage());
                // A throwable may carry no message.
                if(e.getMessage()!=null && e.getMessage().contains("The merchandise line with id")){

                }
                e.printStackTrace();
                // The lines stay on the server cart, so the local items are not re-added; the
                // caller is told of the failure.
                reportFailure();
            }

            @Override
            public void onComplete() {

            }
        });
    }
    /**
     * Removes all server lines and then either reloads and reinserts the remaining local items, or
     * reports "removed" when the local cart is empty.
     */
    public void removeCartLines(TaskCallback callback)
    {
        // An existing callback is kept, so the one passed here is used only when none was set
        // before.
        if(this.callback==null)
            this.callback=callback;

        List<ID> idsToRemove = new ArrayList<>();
        idsToRemove.clear();
        for (int i = 0; i < sdkUtility.getCart().lineItems.size(); i++) {
            idsToRemove.add(new ID(sdkUtility.getCart().lineItems.get(i).cartLineItemId));
            AppLogger.d("CartRemoveId" + i, sdkUtility.getCart().lineItems.get(i).cartLineItemId + "...." + sdkUtility.getCart().lineItems.get(i).variantId);
        }
        new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).removeCartLines(idsToRemove).toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
            @Override
            public void onSubscribe(Disposable d) {

            }
            @Override
            public void onNext(Checkout checkout) {
                handleCartRemoved(checkout);
            }

            public void handleCartRemoved(Checkout checkout) {
                if (checkout != null) {

                    ShopifyDbHelper dbHelper=new ShopifyDbHelper(context);
            AppDataHandler handler=AppDataHandler.getInstance(context);
            // Local items are read back from the database, so whether reinsertion happens depends
            // on what the database still holds.
            handler.setCartItems(dbHelper.getCartItems());
            AppLogger.d("ShopifyCart", "CartRemoveByIdSuccess..." + handler.getCartItems().size());
            // loadCartProducts(true) refreshes availability and then, on completion, calls
            // insertCartItems instead of the create-or-refresh choice.
            if(handler.getCartItems().size()>0) {
                rebuildVariantIds();
                loadCartProducts(true);
            }else {
                // With no items left, discounts are recalculated on the emptied server cart before
                // the callback is told.
                sdkUtility.calculateDiscountAmount(checkout);
                if(callback!=null){
                    callback.onTaskCompleted("removed");
                }
            }
        }
        }

            @Override
            public void onError(Throwable e) {
                if(callback!=null){
                    callback.onTaskFailed("fail");
                }
                AppLogger.d("ShopifyCartRemoveBIdErr", e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Adds every database cart item to the server cart; an empty database sends no request and no
     * message.
     */
    private void insertCartItems() {
        AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
        ShopifyDbHelper dbHelper=new ShopifyDbHelper(context);
        // Read from the database rather than AppDataHandler so the latest availability writes are
        // used; the error handler below reuses this list.
        cartItems = dbHelper.getCartItems();
        if (cartItems != null && cartItems.size() > 0) {
            new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).addCartLines(cartItems).toObservable()
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Checkout checkout) {
                    handleInserted(checkout);
                }

                public void handleInserted(Checkout checkout){
                    if (checkout != null) {
                        AppLogger.d("ShopifyCart", "CartInsertSuccess..."+checkout.lineItems.size());
                        // applyCart next reaches applyCartDiscounts, which calls onTaskCompleted
                        // again with the stored cart.
                        if (callback!= null) {
                            callback.onTaskCompleted("Complete");
                        }
                        applyCart(checkout);

                    }
                }

                @Override
                public void onError(Throwable e) {
                    AppLogger.d("ShopifyCartInsertErr", e.getMessage());
                    // Variants named in the error message are marked unavailable, then the cart is fetched again
                    try {
                        String[] msgArray = e.getMessage().split("\\.");
                        boolean reload = false;
                        for (int i = 0; i < msgArray.length; i++) {
                            // A sentence of the error without a variant gid names no variant and is
                            // skipped.
                            if (!msgArray[i].contains("gid://shopify/ProductVariant/")) continue;
                            // A null message makes the split above throw; the outer catch then
                            // reports failure.
                            String id = msgArray[i].split("gid://shopify/ProductVariant/")[1].split("\\s+")[0];
                            Log.e("VariantId",id);

                            for (int j = 0; j < cartItems.size(); j++) {
                                    ShoppingCartItem item = cartItems.get(j);
                                    if (id.trim().equals(item.getVariant_id())) {

                                        // Every cart item with that variant id is marked
                                        // unavailable, keeping its current product JSON.
                                        dbHelper.updateCartItemAvailability(item.getProduct().getProduct_id(),id.trim(),new Gson().toJson(item.getProduct()),false);

                                        reload = true;
                                    }
                            }
                        }
                        // The refresh clears the server cart and adds the database items again,
                        // now with the marked items flagged.
                        if (reload) {
                            appDataHandler.setCartItems(dbHelper.getCartItems());
                            refreshCart();
                        } else {
                            // Nothing to mark unavailable: the failure is reported.
                            reportFailure();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        reportFailure();
                    }
                    e.printStackTrace();
                }

                @Override
                public void onComplete() {
                    AppLogger.d("onComplete", "onComplete");
                }
            });
        }
    }

    /**
     * Adds the given items to the existing server cart; a null or empty list sends no request and
     * calls no callback.
     */
    public void insertCartLines(ArrayList<ShoppingCartItem> list, TaskCallback callback) {
        if(list!=null && list.size()>0) {
            new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).addCartLines(list).toObservable()
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(Checkout checkout) {
                    handleInserted(checkout);
                }

                public void handleInserted(Checkout checkout) {
                    if (checkout != null) {
                        AppLogger.d("ShopifyCart", "CartInsertSuccess..."+checkout.lineItems.size());
                        // With a callback the caller gets the new cart and applyCart is skipped,
                        // so the local database is not updated here.
                        if(callback!=null){
                            callback.onTaskCompleted(checkout);
                        }else {
                            applyCart(checkout);
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    AppLogger.d("ShopifyCartInsertErrdir", e.getMessage());
                    e.printStackTrace();
                    if(callback!=null){
                        callback.onTaskFailed("error");
                    }
                }

                @Override
                public void onComplete() {
                    AppLogger.d("onComplete", "onComplete");
                }
            });
        }
    }

    /**
     * Stores the cart, calculates its discounts and then merges its lines into the database; the
     * order matters because the merge reads the stored cart.
     */
    public void applyCart(Checkout checkout) {
        sdkUtility.setCart(checkout);
        sdkUtility.calculateDiscountAmount(checkout);
        applyCartDiscounts(sdkUtility.getCart().lineItems);
    }

    /**
     * Updates the buyer on the server cart and, on success, refreshes it through the
     * clear-and-reinsert path.
     */
    public void updateBuyer() {
        new CartCreateQuery(context, SDKUtility.getNoCacheGraphClient()).updateBuyerIdentity().toObservable()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Checkout>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Checkout checkout) {
                handleBuyerUpdated(checkout);
            }

            public void handleBuyerUpdated(Checkout checkout) {
                if (checkout != null) {
                    refreshCart();
                }
            }

            @Override
            public void onError(Throwable e) {
                // Errors are only logged; no message or callback follows, so the cart is not
                // refreshed.
                AppLogger.d("ShopifyCartBuyerUpdtErr", e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onComplete() {
                AppLogger.d("BuyerUpdate", "onComplete");
            }
        });
    }
    /**
     * Fetches products for variantIds, updates availability without sending a message, then on
     * completion either reinserts the local items or creates, updates or refreshes the server
     * cart.
     */
    public void loadCartProducts(boolean isCartInsertNeeded)
    {
        // Read once before the request; the observer uses this captured value when it completes.
        boolean needBuyerUpdate= alertHelper.getBoolean(context,context.getPackageName(),context.getString(R2.Keys.buyer_update_key), false);
        new CartVariantsQuery(SDKUtility.getNoCacheGraphClient(), context).fetchVariants(variantIds).toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(new DisposableObserver() {
            @Override
            public void onNext(Object products) {
                handleProducts((ArrayList<ProductModel>) products);
            }
            public void handleProducts(ArrayList<ProductModel> list) {
                try {
                    // requestStatus false keeps the availability pass silent; the later sync steps
                    // send the messages.
                    onProductsLoaded(list, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        @Override
        public void onError(Throwable e) {
            // RxJava calls onComplete only without an error, so after a failure only this failure
            // message is sent and no sync step runs.
            try{
                sendFailure();
            }catch (Exception ignored){

            }
        }

            @Override
            public void onComplete() {
               if(isCartInsertNeeded)
               {
                   insertCartItems();
               }
                else {
                    // Without a stored cart id a new cart is created, otherwise the existing one is synced
                    AppDataHandler appDataHandler = AppDataHandler.getInstance(context);
                    cartItems = appDataHandler.getCartItems();
                    // An empty string means no cart id has been saved yet.
                    String id=alertHelper.getString(context,context.getPackageName(),context.getResources().getString(R2.Keys.cart_id_key),"");
                    if(id.isEmpty())
                    createCart(cartItems);
                    else {
                        // A pending buyer update runs first; updateBuyer refreshes the cart itself
                        // on success.
                        if(needBuyerUpdate){
                            updateBuyer();
                        }else {
                        refreshCart();
                    }
                    }
                }
            }
        });
    }
    // Collects the variant ids of the stored cart, linked products included, into variantIds
    public void rebuildVariantIds(){
        // A set drops duplicate ids, so a variant that is both in the cart and linked is listed
        // once.
        HashSet<String> set=new HashSet<>();
        cartItems=new ShopifyDbHelper(context).getCartItems();
        for (int i = 0; i < cartItems.size(); i++) {
            ProductModel productModel = cartItems.get(i).getProduct();
            set.add(cartItems.get(i).getVariant_id());

            LinkedHashMap<String, String> map=cartItems.get(i).getCustomAttributes();
            LinkedHashMap<String, String> attrMap=new LinkedHashMap<>();
            boolean isExcludeApplied=false;
            // The custom attributes are read only when the product has an exclude property; a null
            // product with attributes throws here.
            if (map != null && productModel.getExcludeProperties() != null) {
                String properties = productModel.getExcludeProperties();
                if(!TextUtils.isEmpty(properties)){


                    for (Map.Entry<String, String> entry : map.entrySet()){
                        String key=entry.getKey();
                        String val=entry.getValue();
                        // The one attribute whose key matches the exclude property, ignoring case,
                        // is left out, so excluded linked products add no ids.
                        if(!properties.equalsIgnoreCase(key)){
                            attrMap.put(key,val);
                        }
                    }
                    isExcludeApplied=true;
                }
            }
            if(isExcludeApplied){
                map=attrMap;
            }
            // Malformed JSON or an entry without "variant_id" is dropped by the empty catch,
            // keeping the ids gathered so far.
            if(map!=null && map.containsKey("pa_linked_products")){
                try {
                    String link=map.get("pa_linked_products");
                    JSONArray linkArray=new JSONArray(link);
                    for (int j = 0; j <linkArray.length(); j++) {
                        JSONObject object=linkArray.getJSONObject(j);
                        String linkId=object.getString("variant_id");
                        if(!TextUtils.isEmpty(linkId)){
                            set.add(linkId);
                        }
                    }
                }catch (Exception ignored){

                }
            }
            // Joined on every pass, so the last pass holds all ids; HashSet order is unspecified,
            // and an empty cart leaves the previous variantIds in place.
            variantIds = TextUtils.join(",", set);

        }
    }


}
