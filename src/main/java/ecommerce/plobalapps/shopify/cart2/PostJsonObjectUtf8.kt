/*
 * Sends a JSON object as a UTF-8 POST body and emits the response, parsed into a JSONObject,
 * through an RxJava Observable. The request and client are assembled when postJsonObject is
 * called, and the blocking call runs on subscription. parseJsonObject filters out bodies that are
 * not a JSON object.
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

class PostJsonObjectUtf8(private val context: Context, private val jsonObject: JSONObject, private val url: String) {
    fun postJsonObject(): Observable<JSONObject> {
        // The charset parameter is part of the media type, so OkHttp sends it in the Content-Type
        // header and encodes the body as UTF-8. No separate Content-Type header is added.
        val JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()

        val reqBuilder = Request.Builder()
                .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
                .url(url)
                .method("POST", jsonObject.toString().toRequestBody(JSON))

        val client = OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.MINUTES)
                .writeTimeout(2, TimeUnit.MINUTES)
                .readTimeout(2, TimeUnit.MINUTES)
                .build()

        // Success means a 2xx status with a parsable body, which produces onNext and then
        // onComplete. Every other outcome, including thrown exceptions, goes to tryOnError.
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
