package garlania.android.app.services;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import ecommerce.plobalapps.shopify.cart.CartHelper;
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper;
import ecommerce.plobalapps.shopify.cart2.CartManager;
import ecommerce.plobalapps.shopify.cart2.CartSyncHandler;
import ecommerce.plobalapps.shopify.cart2.CustomerDeleter;
import ecommerce.plobalapps.shopify.cart2.CustomerFetcher;
import ecommerce.plobalapps.shopify.cart2.CustomerReloader;
import ecommerce.plobalapps.shopify.common.SDKUtility;
import ecommerce.plobalapps.shopify.common.Utility;
import garlania.android.app.R;
import privaza.android.baselib.model.ShoppingCartItem;
import privaza.android.baselib.utils.AppDataHandler;

/**
 * The screens' requests (BaseActivity.sendRequest): each Message.what is served by the library
 * class that does that job, off the main thread; the answer goes to msg.replyTo with the same
 * what. 9 cart (TAG: add, clear_list, cart = load and sync with the server cart, update_quantity /
 * remove = a cart line changed, cart_sync = checkout lines and URL), 10 wish list (clear_list);
 * the account: 8 is a customer signed in, 23 log out, 48 the customer's orders, 49 the customer's
 * details, 62 delete the account.
 */
public class RequestService extends Service {
    /**
     * These codes must match the what values the screens send; CartFragment sends CART.
     */
    public static final int CART = 9, WISH_LIST = 10;
    public static final int LOGIN_STATE = 8, LOGOUT = 23, ORDERS = 48, CUSTOMER = 49, DELETE_ACCOUNT = 62;

    private HandlerThread worker;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread serves requests one at a time in arrival order, so cart changes never
        // run side by side.
        worker = new HandlerThread("requests");
        worker.start();
        messenger = new Messenger(new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                serve(msg);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // quitSafely still handles messages already due, then stops, and later ones are dropped.
        worker.quitSafely();
        super.onDestroy();
    }

    private void serve(Message msg) {
        Bundle request = msg.getData();
        // This is needed to read parcelables such as ShoppingCartItem from the request.
        request.setClassLoader(getClassLoader());
        // A missing TAG becomes "", which matches no tag and gets no answer.
        String tag = request.getString("TAG", "");
        Bundle reply;
        switch (msg.what) {
            case CART:
                if (tag.equals(getString(R.string.add))) {
                    ShoppingCartItem item = request.getParcelable(getString(R.string.cart_item));
                    reply = CartHelper.getInstance().addToCart(this, msg, item, request);
                } else if (tag.equals(getString(R.string.clear_list))) {
                    reply = answer(tag, new ShopifyDbHelper(this).clearCart());
                    // The reply carries clearCart's result; the cached cart data is cleared
                    // afterwards.
                    AppDataHandler.getInstance(this).clearCartData();
                } else if (tag.equals(getString(R.string.cart_tag))) {
                    // the cart screen: the stored cart is checked against the store and synced
                    // to the server cart; CartManager answers
                    AppDataHandler.getInstance(this).setCartItems(new ShopifyDbHelper(this).getCartItems());
                    // Branches that hand msg.replyTo to a library class return early. That class
                    // answers, not the send below.
                    CartManager manager = new CartManager(msg.what, msg.replyTo, this, "");
                    manager.rebuildVariantIds();
                    manager.loadProductsFromUrl();
                    return;
                } else if (tag.equals(getString(R.string.tag_update_quantity)) || tag.equals(getString(R.string.tag_remove))) {
                    // the cart screen: a new quantity or a removal, stored and then sent to the
                    // server cart; CartManager answers as for the cart load (a refused quantity
                    // answers with its message)
                    ShoppingCartItem item = request.getParcelable(getString(R.string.cart_item));
                    ShopifyDbHelper db = new ShopifyDbHelper(this);
                    CartManager manager = new CartManager(msg.what, msg.replyTo, this, "");
                    if (tag.equals(getString(R.string.tag_remove))) {
                        // A removal is deleted from the store and the cache is refreshed before
                        // the server cart lines change.
                        db.deleteCartItem(item);
                        AppDataHandler.getInstance(this).setCartItems(db.getCartItems());
                        manager.removeCartLines(null);
                        return;
                    }
                    String result = db.updateCartQuantity(item, request.getInt("quantity"), item.getSelling_plan_id(),
                            item.getHas_discount_allocation());
                    // A refused quantity (add_items_low) is answered here with status false and
                    // its message under add. The server cart is left untouched.
                    if (result.equals(getString(R.string.add_items_low))) {
                        reply = answer(tag, false);
                        reply.putString(getString(R.string.add), result);
                        break;
                    }
                    AppDataHandler.getInstance(this).setCartItems(db.getCartItems());
                    manager.updateCartLines(db.getCartItems(), false, null);
                    return;
                } else if (tag.equals(getString(R.string.tag_cart_sync))) {
                    // before checkout: the checkout lines and URL; CartSyncHandler answers
                    new CartSyncHandler(msg.what, msg.replyTo, this, new ShopifyDbHelper(this).getCartItems(), null,
                            request.getString("source", "")).syncCart();
                    return;
                } else {
                    // Unknown cart tags get no answer.
                    return;
                }
                break;
            case WISH_LIST:
                // Only clear_list is served for the wish list; other tags get no answer.
                if (!tag.equals(getString(R.string.clear_list))) {
                    return;
                }
                new ShopifyDbHelper(this).clearWishList();
                reply = answer(tag, true);
                break;
            case LOGIN_STATE:
                reply = answer(tag, true);
                reply.putBoolean(getString(R.string.is_user_loged_in), Utility.getInstance(this).IsUserLoggedIn());
                break;
            case LOGOUT:
                // the customer is forgotten; the reloader then answers that nobody is signed in
                SDKUtility.getInstance(this).setCustomer(null);
                new CustomerReloader(msg.what, msg.replyTo, this, source(request)).start();
                return;
            case ORDERS:
                reply = new CustomerFetcher(this).orderHistory(tag);
                break;
            case CUSTOMER:
                reply = new CustomerFetcher(this).customerDetails(tag);
                break;
            case DELETE_ACCOUNT:
                // The version code goes as a string, empty when the package lookup fails.
                new CustomerDeleter(msg.what, msg.replyTo, this, source(request), versionCode()).deleteCustomer();
                return;
            default:
                return;
        }
        // A request without replyTo gets nothing back.
        if (msg.replyTo != null) {
            // The answer reuses the request's what, so the caller can tell answers apart.
            Message answer = Message.obtain(null, msg.what);
            answer.setData(reply);
            try {
                msg.replyTo.send(answer);
            } catch (RemoteException e) {
                // the screen that asked is gone
            }
        }
    }

    private String source(Bundle request) {
        return request.getString(getString(R.string.tag_analytics_macro_source_screen), "");
    }

    private String versionCode() {
        try {
            return String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Every answer built here carries the request's TAG and a REQUEST_STATUS.
     */
    private static Bundle answer(String tag, boolean status) {
        Bundle reply = new Bundle();
        reply.putString("TAG", tag);
        reply.putBoolean("REQUEST_STATUS", status);
        return reply;
    }
}
