/*
 * Posts an order id to a fulfillment script endpoint for the current store and turns the reply
 * into Fulfillment objects. The order id is merged into a caller-supplied JSON object, which is
 * wrapped under "json_data". fetchFulfillments only prepares the request and the client; the HTTP
 * call runs in executeRequest when the returned Observable is subscribed. executeRequest hands the
 * body to parseFulfillments, which walks the "fulfillments" array and each entry's "line_items",
 * fills defaults for absent fields and computes a discounted total per line. A null parse result,
 * a non-2xx status or a thrown exception reaches the subscriber as an error.
 */
package ecommerce.plobalapps.shopify.cart2

import android.content.Context
import android.text.TextUtils
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.model.Fulfillment
import ecommerce.plobalapps.shopify.model.OrderLineItem
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import privaza.android.baselib.utils.AppConfig
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

/**
 * Fetches order fulfillments from the scripts endpoint and parses them.
 */
class FulfillmentFetcher(private var context: Context?) {

    companion object

    private val utility: Utility = Utility.getInstance(context)

    fun fetchFulfillments(orderID: String, json_data: JSONObject): Observable<ArrayList<Fulfillment>> {
        val url = "https://scripts.shop-backend.example/Scripts/read-fulfillment?store=${AppConfig.clientBasicInfo.myshopify_domain}"

        val jsonPostObject = JSONObject()
        // This writes "order_id" into the caller's own json_data object, so the caller sees the
        // change, and an existing "order_id" key is overwritten.
        json_data.put("order_id", orderID)
        jsonPostObject.put("json_data", json_data)

        val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()

        val builder = Request.Builder()
            .addHeader("x-plobal-shop-url", AppConfig.clientBasicInfo.myshopify_domain)

        val body = RequestBody.create(JSON, jsonPostObject.toString())
        builder.url(url).method("POST", body)

        // A new client with two-minute connect, write and read timeouts is built on every
        // fetchFulfillments call.
        val client = OkHttpClient.Builder()
            .connectTimeout(2L, TimeUnit.MINUTES)
            .writeTimeout(2L, TimeUnit.MINUTES)
            .readTimeout(2L, TimeUnit.MINUTES)
            .build()

        // Nothing is sent until subscription, and each subscription builds the request again and
        // makes a separate call.
        return Observable.create<ArrayList<Fulfillment>> { subscriber ->
            executeRequest(client, builder, subscriber)
        }
    }

    private fun executeRequest(client: OkHttpClient, request: Request.Builder, subscriber: ObservableEmitter<ArrayList<Fulfillment>>) {
        try {
            // execute() blocks the calling thread, so subscribers need to subscribe on a
            // background scheduler; on the Android main thread the network call would throw.
            val response = client.newCall(request.build()).execute()
            var success = response.isSuccessful
            if (success) {
                val result = parseFulfillments(response.body!!.string())
                if (result != null) {
                    // Emitting to a disposed emitter is skipped here; an onError on a disposed
                    // emitter would otherwise be routed to the global RxJava error handler.
                    if (!subscriber.isDisposed) {
                        subscriber.onNext(result)
                    }
                } else {
                    success = false
                }
            }
            if (!success) {
                response.close()
                if (!subscriber.isDisposed) {
                    // The error has an empty message, so a subscriber cannot tell a failed HTTP
                    // status from a reply that failed to parse.
                    subscriber.onError(Throwable(""))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (!subscriber.isDisposed) {
                subscriber.onError(e)
            }
        }
    }

    /**
     * Parse fulfillment response.
     */
    fun parseFulfillments(dataResponse: String?): ArrayList<Fulfillment>? {
        try {
            // A null or empty string, a body without a "fulfillments" key, or any parse exception
            // gives null, while an empty "fulfillments" array gives an empty list.
            if (!TextUtils.isEmpty(dataResponse)) {
                val orderObject = JSONObject(dataResponse)
                if (orderObject.has("fulfillments")) {
                    val fulfillments = ArrayList<Fulfillment>()
                    val fulfillmentsJSONArray = orderObject.getJSONArray("fulfillments")
                    val fulfillmentItemsCount = fulfillmentsJSONArray.length()

                    if (fulfillmentItemsCount > 0) {
                        var fulfillmentItemsIndex = 0
                        do {
                            val fulfillmentItemsIndexIdx = fulfillmentItemsIndex
                            // The index is advanced before the body runs, so the continue below
                            // still moves to the next entry instead of looping on the same one.
                            fulfillmentItemsIndex++

                            val fulfillmentJSONObject = fulfillmentsJSONArray.getJSONObject(fulfillmentItemsIndexIdx)
                            // Only entries whose "status" is present and not exactly "success" are
                            // dropped; an entry with no "status" key is kept.
                            if (fulfillmentJSONObject.has("status") && !fulfillmentJSONObject.getString("status").equals("success")) {
                                continue
                            }

                            var trackingNumber = ""
                            if (fulfillmentJSONObject.has("tracking_number")) {
                                trackingNumber = fulfillmentJSONObject.getString("tracking_number")
                            }

                            var tracking_url = ""
                            if (fulfillmentJSONObject.has("tracking_url")) {
                                tracking_url = fulfillmentJSONObject.getString("tracking_url")
                            }

                            var tracking_company = ""
                            if (fulfillmentJSONObject.has("tracking_company")) {
                                tracking_company = fulfillmentJSONObject.getString("tracking_company")
                            }

                            val orderFulfillmentLineItems = ArrayList<OrderLineItem>()

                            if (fulfillmentJSONObject.has("line_items")) {
                                val lineItemsJSONArray = fulfillmentJSONObject.getJSONArray("line_items")
                                val lineItemsJSONArrayCount = lineItemsJSONArray.length()

                                if (lineItemsJSONArrayCount > 0) {
                                    var lineItemsJSONArrayIndex = 0
                                    do {
                                        val lineItemsJSONArrayIndexIdx = lineItemsJSONArrayIndex
                                        lineItemsJSONArrayIndex++
                                        val jsonObject = lineItemsJSONArray.getJSONObject(lineItemsJSONArrayIndexIdx)

                                        val variant_id = if (jsonObject.has("variant_id")) jsonObject.getString("variant_id") else ""
                                        val title = if (jsonObject.has("title")) jsonObject.getString("title") else ""
                                        val product_id = if (jsonObject.has("product_id")) jsonObject.getString("product_id") else ""
                                        val variant_title = if (jsonObject.has("variant_title")) jsonObject.getString("variant_title") else ""

                                        // Missing "quantity" counts as 1 and missing
                                        // "fulfillable_quantity" as 0, so the divisor below is at
                                        // least 1 when neither key is present.
                                        var quantity = 1
                                        if (jsonObject.has("quantity")) {
                                            quantity = jsonObject.getInt("quantity")
                                        }

                                        var fulfillable_quantity = 0
                                        if (jsonObject.has("fulfillable_quantity")) {
                                            fulfillable_quantity = jsonObject.getInt("fulfillable_quantity")
                                        }

                                        var total_discount = 0.0
                                        if (jsonObject.has("total_discount")) {
                                            total_discount = jsonObject.getDouble("total_discount")
                                        }
                                        // The discount is spread over quantity plus
                                        // fulfillable_quantity; for example, total_discount 4.0,
                                        // quantity 2 and fulfillable_quantity 0 give 2.0 per item.
                                        // If both counts are 0 the result is NaN, and BigDecimal
                                        // then throws, so the catch makes the whole response parse
                                        // to null.
                                        val eachItemTotalDiscount = total_discount / (fulfillable_quantity + quantity)

                                        var eachItemTotalPrice = 0.0
                                        if (jsonObject.has("price")) {
                                            // Continuing the example, price 10.0 and quantity 2
                                            // give 10.0 × 2 − 2.0 × 2 = 16.0; without a "price"
                                            // key the line total stays 0.0 whatever the discount.
                                            eachItemTotalPrice = jsonObject.getDouble("price") * quantity - eachItemTotalDiscount * quantity
                                        }

                                        // BigDecimal(Double) keeps the exact binary value of the
                                        // double, so a total such as 0.1 becomes a long decimal
                                        // rather than exactly 0.1.
                                        orderFulfillmentLineItems.add(
                                            OrderLineItem(
                                                variant_id,
                                                product_id,
                                                title,
                                                variant_title,
                                                quantity,
                                                null,
                                                BigDecimal(eachItemTotalPrice),
                                                null,
                                                null
                                            )
                                        )
                                    } while (lineItemsJSONArrayIndex < lineItemsJSONArrayCount)
                                }
                            }

                            // Tracking company, number and URL default to empty strings when
                            // absent, and the line-item list can be empty.
                            val fulfillment = Fulfillment(
                                tracking_company,
                                trackingNumber,
                                tracking_url,
                                orderFulfillmentLineItems
                            )
                            fulfillments.add(fulfillment)
                        } while (fulfillmentItemsIndex < fulfillmentItemsCount)
                    }
                    return fulfillments
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

}
