/*
 * Posts a JSON object to a URL and emits the response, parsed back into a JSONObject, through a
 * one-shot RxJava Observable. postJsonObject builds the request and client eagerly, but the
 * network call runs only on subscription. parseJsonObject decides whether the body counts as a
 * usable result.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.text.TextUtils

import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import privaza.android.baselib.utils.AppConfig

class PostJsonObject(private val context: Context, private val jsonObject: JSONObject, private val url: String) {
    /**
     * Emits one JSONObject and then completes when the status is 2xx and the body parses. A failed
     * status, an empty or unparseable body, or any exception ends in an error instead.
     */
    fun postJsonObject(): Observable<JSONObject> {
        val JSON: MediaType? = "application/json".toMediaTypeOrNull()


        // The body is serialized from jsonObject here, so changes made to that object afterwards
        // do not reach the request.
        val reqBuilder = Request.Builder()
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .addHeader("Content-Type", "application/json")
                .url(url)
                .method("POST", jsonObject.toString().toRequestBody(JSON))

        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()

        return Observable.create(ObservableOnSubscribe<JSONObject> {
            try {
                val res = client.newCall(reqBuilder.build()).execute()
                val respJson = if (res.isSuccessful) res.body!!.string().run {
                    parseJsonObject(this)
                } else null
                res.close()
                if (res != null && respJson!=null) {
                    it?.onNext(respJson)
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

    /**
     * Empty text and text that JSONObject rejects both yield null. For example, an empty body from
     * a 200 response is reported upstream as an error.
     */
    fun parseJsonObject(dataResponse: String): JSONObject?{
        try {
            if(!TextUtils.isEmpty(dataResponse)){
                return JSONObject(dataResponse)
            }else{
                return null
            }
        }catch (e: Exception){
            return null
        }

    }
}
