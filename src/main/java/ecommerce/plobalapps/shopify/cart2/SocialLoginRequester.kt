/*
 * Signs a customer in through the "social-login" endpoint, or updates them with a PUT when type is
 * "UPDATE". The request and body carry the customer's id, email and names plus the app key. They
 * are sent with headers that identify the app. Preview builds also send the stored preview code.
 * The returned Observable emits the same Customer with a password taken from the response. On
 * UPDATE the password is sent Base64-encoded and doubled, and parseResponse reverses that by
 * decoding the first half.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.model.Customer
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import privaza.android.baselib.utils.AnalyticsTracker
import privaza.android.baselib.utils.AppConfig

class SocialLoginRequester(
    private val context: Context,
    private val appDetails: JSONObject,
    private val customer: Customer,
    private val type: String
) {

    private val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance(context)

    fun requestSocialLogin(): Observable<Customer> {
        // app_id is read only if api_key exists, so a missing api_key leaves both empty; the
        // headers below are then sent with empty values.
        var apiKey = ""
        var appId = ""
        try {
            apiKey = appDetails.getString("api_key")
            try {
                appId = appDetails.getString("app_id")
            } catch (e: Exception) {

            }
        } catch (e: Exception) {

        }

        var URL = analyticsTracker.getBaseUrl(context)
        URL += "social-login"

        val json = JSONObject()
        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        // Failures while filling the body are swallowed, so the request still goes out with
        // whatever fields were added.
        try {
            json.put("fb_user_id", customer.id)
            json.put("email", customer.email)
            json.put("first_name", customer.firstName)
            json.put("last_name", customer.lastName)
            json.put("app_key", AppConfig.clientBasicInfo.getApp_key())
        } catch (e: Exception) {

        }


        if (AppConfig.clientBasicInfo.is_preview_app()) {
            var sharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
            val codeId = sharedPreferences.getString(context.getString(R.string.key_preview_code), "")
            // The default "" means no stored code, and then neither the query parameter nor the
            // body field is added.
            if (!TextUtils.isEmpty(codeId)) {
                URL += "?code=" + codeId!!
                json.put("code", codeId)
            }
        }

        val client = OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .build()

        val builder = Request.Builder()

        builder.addHeader("Api-Key", apiKey)
            .addHeader("App-Id", appId)
            .addHeader("Version-No", "1")
            .addHeader("Platform", "ANDROID")
            .addHeader("Code-Version", "116")
            .addHeader("Content-Type", "application/json")


        // Example: password "ab" encodes to "YWI=" plus a newline, the newline is stripped, and
        // doubling sends "YWI=YWI=".
        val method = if (!TextUtils.isEmpty(type) && type == "UPDATE") {
            val password = customer.password
            val data = password.toByteArray(charset("UTF-8"))
            val encoded = Base64.encodeToString(data, Base64.DEFAULT)
            var value = encoded.replace("\n", "")
            value += value
            json.put("password", value)
            "PUT"
        } else {
            "POST"
        }

        // The body is serialized after the password branch, so only UPDATE requests carry a
        // password.
        val body = json.toString().toRequestBody(JSON)

        builder.url(URL)
            .method(method, body)


        // The customer is emitted only for an HTTP success with error 0 and a password in data;
        // every other outcome is an error with an empty message, and a missing "error" field
        // throws and is caught below.
        return Observable.create(ObservableOnSubscribe<Customer> { subscriber ->
            run {
                try {

                    val response = client.newCall(builder.build()).execute()
                    var success = response.isSuccessful
                    if (success) {
                        val responseString = response.body!!.string()
                        val result = JSONObject(responseString)
                        val error = result.getInt("error")
                        if (error == 0) {
                            // Success
                            val customer = parseResponse(result)
                            if (customer != null) {
                                subscriber.onNext(customer)
                            } else {
                                success = false

                            }
                        } else {
                            // API returned error
                            success = false
                        }
                    }
                    if (!success) {
                        response.close()
                        subscriber.tryOnError(Throwable(""))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    subscriber.tryOnError(e)
                }

            }
        })

    }

    /**
     * Mutates and returns the Customer passed to the constructor. For "YWI=YWI=" (length 8), the
     * first 4 characters "YWI=" decode to "ab". It returns null when data or its password is
     * absent or decoding throws.
     */
    fun parseResponse(result: JSONObject): Customer? {
        try {
            if (!result.isNull("data")) {
                val data = result.getJSONObject("data")
                if (!data.isNull("password")) {
                    val passwordString = data.getString("password")
                    // Only the first half of the returned value is decoded
                    val pass = passwordString.substring(0, passwordString.length / 2)
                    val passBytes = pass.toByteArray(charset("UTF-8"))
                    var newPass = Base64.decode(passBytes, Base64.DEFAULT)
                    val decodedPass = String(newPass, StandardCharsets.UTF_8)
                    customer.password = decodedPass
                    return customer
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

}
