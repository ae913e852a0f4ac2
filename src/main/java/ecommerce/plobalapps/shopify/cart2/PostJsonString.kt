/*
 * Wraps a JSON object under a json_data key, posts it, and emits the raw response body as a string
 * through an RxJava Observable, leaving parsing to the caller.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONObject

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import privaza.android.baselib.utils.AppConfig

class PostJsonString(private val context: Context, private val jsonObject: JSONObject, private val url: String) {

    fun postJsonString(): Observable<String> {
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        // The request body is this wrapper, for example {"json_data": {...}}, rather than
        // jsonObject itself.
        val jsonHolder = JSONObject()

        try {
            // A failure here is ignored, and the wrapper is then sent empty, as {}.
            jsonHolder.put("json_data", jsonObject)
        } catch (e: Exception) {
        }


        val reqBuilder = Request.Builder()
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .url(url)
                .method("POST", RequestBody.create(JSON, jsonHolder.toString()))

        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()

        return Observable.create(ObservableOnSubscribe<String> {
            try {
                val res = client.newCall(reqBuilder.build()).execute()
                // Any 2xx body, including an empty string, is emitted as is; only a failed status
                // or an exception becomes an error.
                val responseString = if (res.isSuccessful) res.body!!.string() else null
                res.close()
                if (res != null && responseString != null) {
                    it?.onNext(responseString)
                    it?.onComplete()
                } else {
                    it?.tryOnError(Throwable(""))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                it?.tryOnError(e)
            }
        })
    }
}
