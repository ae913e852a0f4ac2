/*
 * Wraps one blocking GET in an Observable that, on subscription, either emits the body of a
 * successful response or signals an error. The client and request are built when
 * fetchWithShopHeader is called, so the shop domain is read from AppConfig at that moment, not at
 * subscription.
 */
package ecommerce.plobalapps.shopify.cart2

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import privaza.android.baselib.utils.AppConfig

/**
 * Minimal RxJava wrapper for GET requests that need only the shop header.
 * Returns the raw response body; caller handles parsing.
 */
class ShopGetRequest(private val url: String) {

    fun fetchWithShopHeader(): Observable<String> {
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()

        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
            .build()

        return Observable.create(ObservableOnSubscribe<String> {
            try {
                val response = client.newCall(request).execute()
                val body = if (response.isSuccessful) response.body!!.string() else null
                response.close()
                // Each signal is skipped once the subscriber has disposed, so a cancelled request
                // emits nothing. Unlike the POST wrappers, onError is called directly instead of
                // tryOnError.
                if (body != null && !it!!.isDisposed) {
                    it.onNext(body)
                } else {
                    if(!it!!.isDisposed) it.onError(Throwable(""))
                }
            } catch (e: Exception) {
                if(!it!!.isDisposed)
                    it.onError(e)
            }
        })
    }
}
