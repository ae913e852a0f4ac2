/*
 * Runs a header-free GET for the given URL and emits the successful response body through an
 * RxJava Observable. The client and request are built on each call, and the request executes on
 * subscription.
 */
package ecommerce.plobalapps.shopify.cart2

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

/** Plain GET for fully-qualified URLs that need no extra headers. */
class UrlGetRequest {

    fun fetchUrl(url: String): Observable<String> {
        val client = OkHttpClient.Builder()
            .connectTimeout(1, TimeUnit.MINUTES)
            .writeTimeout(1, TimeUnit.MINUTES)
            .readTimeout(1, TimeUnit.MINUTES)
            .build()

        val request = okhttp3.Request.Builder()
            .url(url)
            .get()
            .build()

        return Observable.create(ObservableOnSubscribe<String> {
            try {
                val response = client.newCall(request).execute()
                val body = if (response.isSuccessful) response.body!!.string() else null
                response.close()
                // A 2xx status emits the body without completing. Any other status or an exception
                // sends an error, but only while the subscriber is still attached.
                if (body != null && !it!!.isDisposed) it.onNext(body) else if(!it!!.isDisposed) it.onError(Throwable(""))
            } catch (e: Exception) {
                if(!it!!.isDisposed) it.onError(e)
            }
        })
    }
}
