/*
 * Clears the stored checkout and, depending on the payment-flow flag, the local cart, reporting
 * the outcome through an RxJava Observable of ConfigModel. clearCartAndCheckout first empties the
 * checkout fields in AppConfig, calls Checkout.reset and removes the saved checkout keys. It then
 * clears cart data through ShopifyDbHelper, AppDataHandler and SDKUtility, shows a confirmation
 * message and sends local broadcasts. All of this runs on the subscriber's thread at subscription
 * time.
 */
package ecommerce.plobalapps.shopify.session

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.cart.ShopifyDbHelper
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.model.Checkout

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.utils.AlertHelper
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.AppDataHandler

/**
 * fromPaymentFlow selects the path. When false, the cart database is cleared and an empty-cart
 * event is broadcast. When true, the database is skipped and only the cached cart item and SDK
 * state are reset.
 */
class CartReset(private val mContext: Context, private val fromPaymentFlow: Boolean) {

    fun clearCartAndCheckout(): Observable<ConfigModel> {
        return Observable.create(ObservableOnSubscribe<ConfigModel> {
            try {
                val cartDbHelper = ShopifyDbHelper(mContext)
                val appDataHandler = AppDataHandler.getInstance(mContext)
                val alertHelper = AlertHelper.getInstance()
                AppConfig.checkoutId = ""
                AppConfig.checkoutType = ""
                AppConfig.checkoutAttributes.clear()

                Checkout.reset()

                //deleting checkout from shared preference
                val prefs = mContext.getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.remove("checkout_id")
                editor.remove("checkout_type")
                editor.commit()


                if (!fromPaymentFlow) {
                    // If clearCart reports failure, the rest of this branch is skipped and the
                    // subscriber gets an error. The payment polling broadcast below is still sent
                    // afterwards.
                    if (cartDbHelper.clearCart()) {
                        val intent = Intent("cart_empty_broadcast")
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        appDataHandler.clearCartData()
                        val sdkUtility = SDKUtility.getInstance(mContext)
                        sdkUtility.clearCheckOut()

                        if (appDataHandler.getCartItem() != null) {
                            appDataHandler.setCartItem(null)
                        }

                        alertHelper.showMessage(mContext, mContext.packageName, mContext.resources.getString(R.string.txt_cart_cleared), "")
                        sdkUtility.clearCart()
                        it.onNext(ConfigModel())
                    } else {
                        it.onError(Throwable())
                    }
                } else {
                    // On the payment path the cached cart item is cleared unconditionally, and no
                    // empty-cart broadcast is sent.
                    appDataHandler.setCartItem(null)
                    val sdkUtility = SDKUtility.getInstance(mContext)
                    sdkUtility.clearCheckOut()
                    alertHelper.showMessage(mContext, mContext.packageName, mContext.resources.getString(R.string.txt_cart_cleared), "")
                    sdkUtility.clearCart()
                    it.onNext(ConfigModel())
                }

                // Sent on every path that does not throw, after the result has been emitted,
                // including after an onError from a failed clearCart.
                val intent = Intent("payment_polling_broadcast")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                //deleting checkout from shared preference
                val prefs1 = mContext.getSharedPreferences(mContext.packageName, Context.MODE_PRIVATE)
                val editor1 = prefs1.edit()
                editor1.remove("checkout_id")
                editor1.remove("checkout_type")
                editor1.commit()
            } catch (e: Exception) {
                e.printStackTrace()
                it.onError(e)
            }
        })
    }
}
