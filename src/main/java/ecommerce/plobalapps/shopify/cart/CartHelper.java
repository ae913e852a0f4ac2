/*
 * Adds a shopping-cart item through the local database and reports the outcome in a Bundle, and
 * exposes cart and wish-list reads as RxJava Observables. addToCart writes the quantity first.
 * Only if the database does not answer with the unavailable message does it send analytics, update
 * the in-memory AppDataHandler cart and broadcast "cart_update_broadcast". Both read methods share
 * wrapCallable, which turns a blocking query into a one-item Observable on the io scheduler.
 */
package ecommerce.plobalapps.shopify.cart;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import ecommerce.plobalapps.shopify.R2;
import ecommerce.plobalapps.shopify.common.LibConstants;
import ecommerce.plobalapps.shopify.common.RequestHandler;
import ecommerce.plobalapps.shopify.common.Utility;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import privaza.android.baselib.utils.AnalyticsTracker;
import privaza.android.baselib.utils.AppDataHandler;
import privaza.android.baselib.model.ProductModel;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.model.WishListItem;

public class CartHelper {
    private static CartHelper instance = null;
    /**
     * Builds the instance on the first call and returns that same object on later calls.
     */
    public static CartHelper getInstance() {
        if (instance == null) {
            instance = new CartHelper();
        }
        return instance;
    }

    /**
     * The returned Bundle always holds "TAG", "is_added_to_cart", the database result string under
     * the resultKey resource and "REQUEST_STATUS". The cart item and the positions are added only
     * on success.
     */
    public Bundle addToCart(Context mContext,
                            Message message,
                            ShoppingCartItem cartItem,
                            Bundle requestBundle) {

        boolean requestStatus = false;
        boolean isAddedToCart = true;
        ShopifyDbHelper shopifyDbHelper=new ShopifyDbHelper(mContext);

        AnalyticsTracker.getInstance(mContext.getApplicationContext());
        Bundle resultBundle=new Bundle();
        ProductModel product = cartItem.getProduct();
        // Clamps the quantity to at least one: 0 or -2 becomes 1, while 3 stays 3.
        int requestedQuantity = cartItem.getQuantity() > 1 ? cartItem.getQuantity() : 1;
        String databaseResult = shopifyDbHelper.addCartItemQuantity(cartItem, requestedQuantity);

        // Any database reply other than the unavailableMessage resource, compared ignoring case,
        // counts as success and sets REQUEST_STATUS true.
        if(!databaseResult.equalsIgnoreCase(mContext.getString(R2.Keys.unavailableMessage))){
            requestStatus=true;
            product.getProduct_type();

            // An exception from reading the flag or sending analytics is caught, so the cart is
            // still updated and broadcast.
            try {
                // When the caller omits "is_added_to_cart" the flag stays true, so analytics run
                // by default; false skips only the analytics call.
                if(requestBundle.containsKey("is_added_to_cart")) {
                    isAddedToCart = requestBundle.getBoolean("is_added_to_cart");
                }
                if(isAddedToCart){
                    Utility u = Utility.getInstance(mContext);
                    RequestHandler.getInstance(mContext).sendCleverTapAddToCartAnalytics(message,requestBundle,cartItem,
                            u.getVariantByVariantId(cartItem.getVariant_id(), cartItem.getProduct().getVariantList()));
                }

            } catch (Exception e) {

            }

            if(requestBundle.containsKey(LibConstants.ADAPTER_POSITIOM)){
                resultBundle.putInt(LibConstants.ADAPTER_POSITIOM, requestBundle.getInt(LibConstants.ADAPTER_POSITIOM));
            }

            if(requestBundle.containsKey(LibConstants.PRODUCT_POSITION)){
                resultBundle.putInt(LibConstants.PRODUCT_POSITION, requestBundle.getInt(LibConstants.PRODUCT_POSITION));
            }

            // The in-memory cart is updated after the database write, and the broadcast fires
            // last, so listeners see both.
            AppDataHandler.getInstance(mContext.getApplicationContext()).addCartItem(cartItem);

            resultBundle.putParcelable(mContext.getResources().getString(R2.Keys.cartItemKey),cartItem);
            Intent intent = new Intent("cart_update_broadcast");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

        }
        resultBundle.putString("TAG",mContext.getResources().getString(R2.Keys.resultKey));
        resultBundle.putBoolean("is_added_to_cart", isAddedToCart);
        resultBundle.putString(mContext.getResources().getString(R2.Keys.resultKey),databaseResult);
        resultBundle.putBoolean("REQUEST_STATUS",requestStatus);

        {
            return resultBundle;

        }
    }

    /**
     * The database read runs on the scheduler passed to subscribeOn, not on the subscribing thread.
     */
    public Observable<ArrayList<ShoppingCartItem>> getCartItems(final Context context) {
        // wrapCallable defers the query until subscription; subscribeOn moves it onto the io pool.
        return wrapCallable(() -> loadCartItems(context)).subscribeOn(Schedulers.io());
    }
    /**
     * Opens a fresh ShopifyDbHelper on every call, so each subscription runs its own query.
     */
    private static ArrayList<ShoppingCartItem> loadCartItems(Context context) throws Exception {
        ShopifyDbHelper shopifyDbHelper = new ShopifyDbHelper(context);
        return shopifyDbHelper.getCartItems();
    }


    public Observable<ArrayList<WishListItem>> getWishListItems(final Context context) {
        return wrapCallable(() -> loadWishListItems(context)).subscribeOn(Schedulers.io());
    }
    private static ArrayList<WishListItem> loadWishListItems(Context context) throws Exception {
        ShopifyDbHelper shopifyDbHelper = new ShopifyDbHelper(context);
        return shopifyDbHelper.getWishListItems();
    }

    // Emits the callable's result once, then completes.
    private <T> Observable<T> wrapCallable(final Callable<T> callable) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> emitter) throws Exception {
                // An exception from call() escapes subscribe, and Observable.create delivers it to
                // onError instead of a value.
                emitter.onNext(callable.call());
                emitter.onComplete();
            }
        });
    }

}
