/*
 * Builds one GET request carrying the app credentials and shop headers, and wraps its blocking
 * execution in an RxJava Observable of the response body. fetchWithHeaders assembles the client,
 * request and headers up front, runs the call only when a subscriber arrives, and passes the body
 * through parseResponse before emitting it.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.utils.AppConfig

/**
 * RxJava-based GET request that sends the app credentials and shop headers.
 */
class ApiGetRequest(private var url: String, private val context: Context) {

    /**
     * Emits at most one value: the body of a successful response. A non-2xx status or any
     * exception becomes an error instead.
     */
    fun fetchWithHeaders(): Observable<String> {
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()

        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .addHeader("content-type", "application/json")
            .addHeader("api-key", ApiKeys.api_key)
            .addHeader("app-id", ApiKeys.app_id)
            .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
            .addHeader("Version-No", "1")
            .addHeader("Platform", "ANDROID")
            .addHeader("Code-Version", "116")
            .build()

        // The call runs synchronously inside create, so the subscriber's scheduler decides which
        // thread blocks, for up to the one-minute timeouts.
        return Observable.create(ObservableOnSubscribe<String> {
            try {
                val response = client.newCall(request).execute()
                val body = if (response.isSuccessful) response.body!!.string().let { str ->
                    parseResponse(str)
                } else null
                response.close()

                if (body != null) {
                    it?.onNext(body)
                } else {
                    it?.tryOnError(Throwable(""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it?.tryOnError(e)
            }
        })
    }

    /**
     * Returns its input unchanged, and is the single point the body passes through between reading
     * and emission.
     */
    fun parseResponse(response: String): String {
        return response
    }
}
