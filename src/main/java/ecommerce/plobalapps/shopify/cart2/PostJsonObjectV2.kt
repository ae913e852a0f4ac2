/*
 * Posts a JSON object with a UTF-8 JSON media type and exposes the parsed JSON reply as a one-shot
 * RxJava Observable. postJsonObject builds eagerly, while execution waits for a subscriber.
 * parseJsonObject converts the body and returns null for anything it cannot read.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.text.TextUtils

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe

import privaza.android.baselib.utils.AppConfig

class PostJsonObjectV2(private val context: Context, private val jsonObject: JSONObject, private val url: String) {

    fun postJsonObject(): Observable<JSONObject> {
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        val reqBuilder = Request.Builder()
            .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
            .url(url)
            .method("POST", jsonObject.toString().toRequestBody(JSON))

        // Two-minute connect, write and read timeouts apply to each call, and a new client is
        // created on every postJsonObject call.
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
     * Returns null rather than throwing. A body that is not a JSON object, such as a bare array or
     * plain text, therefore surfaces as the generic error in postJsonObject.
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
