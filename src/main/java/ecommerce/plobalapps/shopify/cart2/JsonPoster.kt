package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.utils.AppConfig
import java.util.concurrent.TimeUnit

/**
 * Generic HTTP POST of a JSON payload to an endpoint.
 * Caller is responsible for parsing the response with the appropriate parser.
 */
class JsonPoster(
    private val context: Context,
    private val payload: JSONObject,
    private val url: String
) {

    /**
     * Post the payload, wrapped in a "json_data" object, to the endpoint.
     * @return Observable that emits the raw response body string on success
     */
    fun postJson(): Observable<String> {
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        val jsonPostObject = JSONObject()
        try {
            // JSONObject.put only throws for a null key or a non-finite number, so the wrapper in
            // practice always holds the payload.
            jsonPostObject.put("json_data", payload)
        } catch (e: Exception) {
            // ignore
        }

        val builder = Request.Builder()
            .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)
            .addHeader("Version-No", "1")
            .addHeader("Platform", "ANDROID")
            .addHeader("Code-Version", "116")
            .addHeader("Content-Type", "application/json")
            .addHeader("app-id", ApiKeys.app_id)

        // "App-Language" is sent only when multi-language is enabled and a language has been
        // selected, and its value is that language's country code.
        if (AppConfig.Flags.enabled && AppConfig.clientBasicInfo.selectedLanguage != null) {
            builder.addHeader("App-Language", AppConfig.clientBasicInfo.selectedLanguage.country_code)
        }

        val body = RequestBody.create(JSON, jsonPostObject.toString())
        builder.url(url).method("POST", body)

        val client = OkHttpClient.Builder()
            .connectTimeout(2L, TimeUnit.MINUTES)
            .writeTimeout(2L, TimeUnit.MINUTES)
            .readTimeout(2L, TimeUnit.MINUTES)
            .build()

        // Every subscription sends the POST again. The network call blocks the subscribing thread,
        // so the subscriber has to choose a background scheduler.
        return Observable.create<String> { subscriber ->
            executePost(client, builder, subscriber)
        }
    }

    private fun executePost(client: OkHttpClient, request: Request.Builder, subscriber: ObservableEmitter<String>) {
        try {
            val response = client.newCall(request.build()).execute()
            var success = response.isSuccessful
            if (success) {
                val bodyString = response.body!!.string()
                // The raw body is emitted as-is. An empty body still counts as success, and
                // parsing is left to the subscriber.
                subscriber.onNext(bodyString)
                subscriber.onComplete()
            }

            if (!success) {
                // Non-2xx responses become an error with an empty message, and the response is
                // closed unread. A subscriber that has let go gets no error.
                response.close()
                subscriber.tryOnError(Throwable(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            subscriber.tryOnError(e)
        }
    }

}
