/*
 * Deletes the signed-in customer's account and reports the result to a Messenger. It posts the
 * customer id to the "customer-delete" path under the analytics base URL. Responses are handled on
 * the main thread. A success message carries the server's text and REQUEST_STATUS true, and then a
 * CustomerReloader is started. Every failure is reported through sendError, with only a message
 * under the same what code.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.os.Messenger
import ecommerce.plobalapps.shopify.R
import ecommerce.plobalapps.shopify.cart2.requests.JsonPostRequest
import ecommerce.plobalapps.shopify.common.SDKUtility
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import privaza.android.baselib.utils.AnalyticsTracker
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.ErrorReportTask

/**
 * Deletes the customer account and reports the result through the reply messenger.
 */
class CustomerDeleter(
    private val messageWhat: Int,
    private var replyMessenger: Messenger?,
    private var context: Context?,
    private val sourceScreen: String,
    private val versionCode: String
) {

    private val sdkUtility: SDKUtility = SDKUtility.getInstance(context)

    /**
     * Delete customer account
     */
    fun deleteCustomer() {
        requestDeletion()
    }

    private fun requestDeletion() {
        try {
            val analyticsTracker = AnalyticsTracker.getInstance(context)
            var link = analyticsTracker.getBaseUrl(context)
            link += "customer-delete"
            val jsonObject = JSONObject()
            // Any exception while building the URL or body is caught below, reported through
            // ErrorReportTask and turned into an error message.
            jsonObject.put("customer_id", SDKUtility.getCustomer().id)
            if (link.contains("previewapp", ignoreCase = true)) {
            }
            // The request runs on a new thread, and handleResponse or handleError run on the main
            // thread.
            JsonPostRequest(context, link, jsonObject, versionCode)
                .execute()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.newThread())
                .doOnNext { result -> handleResponse(result) }
                .doOnError(Consumer<Throwable> { error -> handleError(error) })
                // the error is handled above; without an error consumer it would also crash the app
                .subscribe({ }, { })
        } catch (e: Exception) {
            ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "", javaClass.simpleName).execute()
            sendError(e.message.toString())
        }

    }

    private fun handleResponse(result: JSONObject) {
        val error = result.optInt("error")
        // optInt yields 0 for a missing field, so a response without "status" is a failure;
        // {"error":0,"status":200} is the success shape.
        if (error == 1 || result.optInt("status") != 200) {
            val message = result.optString("message")
            sendError(message)
            return
        }

        val success = Message.obtain(null, messageWhat)
        val bundle = Bundle()
        bundle.putString(context!!.resources.getString(R.string.key_message), result.optString("message"))
        // Only the success bundle sets REQUEST_STATUS, so a receiver reading it from an error
        // bundle gets false.
        bundle.putBoolean("REQUEST_STATUS", true)
        success.data = bundle
        replyMessenger?.send(success)
        // The reloader starts only after the success message has been sent.
        CustomerReloader(23, replyMessenger, context, sourceScreen).start()
    }

    private fun handleError(throwable: Throwable) {
        // A throwable without a message produces the text "null".
        sendError(throwable.message.toString())
    }

    fun sendError(errorMessage: String) {
        try {
            val failure = Message.obtain(null, messageWhat)
            val bundle = Bundle()
            bundle.putString(context!!.resources.getString(R.string.key_message), errorMessage)
            failure.data = bundle
            // A failure to send, such as a dead messenger, is reported and not rethrown.
            replyMessenger?.send(failure)
        } catch (e: Exception) {
            ErrorReportTask(context, e, AppConfig.clientBasicInfo.getApp_id(), "", javaClass.simpleName).execute()
        }

    }
}
