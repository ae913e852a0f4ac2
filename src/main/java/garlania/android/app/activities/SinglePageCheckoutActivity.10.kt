package garlania.android.app.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import ecommerce.privaza.shopify.model.ApiError
import ecommerce.privaza.shopify.model.Checkout
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.common.Utility
import ecommerce.privaza.shopify.cart2.CreditCardPaymentTask
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.utils.AppDataHandler
import privaza.android.baselib.utils.ErrorReportTask
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.listeners.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import garlania.android.app.R
import garlania.android.app.helpers.AppLogger
import garlania.android.app.helpers.CheckoutCallback
import garlania.android.app.helpers.AppHelper
import garlania.android.app.databinding.CheckoutBinding
import java.math.BigDecimal
import java.util.LinkedHashMap

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

    companion object

    private var isLoading = false
    var binding: CheckoutBinding? = null
    private var isAddressSaved = false
    private var isPaymentSelected = false
    private var paymentAmount = 0f
    private var isFromBuyNow = false
    private var appDataHandler: AppDataHandler? = null
    private var sdkUtility: SDKUtility? = null
    private var shippingAddress: AddressModel? = null
    private var selectedPaymentOption: PaymentOptionsModel? = null
    private var couponCode: String? = null
    private var alertDialog: AlertDialog? = null
    private var isAddressSelected = false
    private var appHelper: AppHelper? = null

    private fun startCreditCardPayment(o: Any) {
        val orderResponse: ApiError = o as ApiError
        val creditCard = CreditCardPaymentTask(
            this,
            orderResponse.checkoutId,
            getString(R.string.credit_card),
            object : TaskCallback {
                // Completion and failure are treated alike: the loading state is cleared first,
                // then an order response is applied or a text message is shown as a payment
                // failure.
                override fun onTaskCompleted(response: Any) {
                    isLoading = false
                    binding!!.contentLayout.setVisibility(View.VISIBLE)
                    binding!!.progressLayout.setVisibility(View.INVISIBLE)
                    if (response is ApiError) {
                        applyOrderResponse(response)
                    } else if (response is String) {
                        showPaymentFailed(response)
                    }
                }

                override fun onTaskFailed(response: Any) {
                    isLoading = false
                    binding!!.contentLayout.setVisibility(View.VISIBLE)
                    binding!!.progressLayout.setVisibility(View.INVISIBLE)
                    if (response is ApiError) {
                        applyOrderResponse(response)
                    } else if (response is String) {
                        showPaymentFailed(response)
                    }
                }
            }
        )
        creditCard.execute()
    }

    private fun showPaymentFailed(o: Any?) {
        isLoading = false
        binding!!.contentLayout.setVisibility(View.VISIBLE)
        binding!!.progressLayout.setVisibility(View.INVISIBLE)

        var reason = ""
        // The dialog appears only for a non-empty reason, but the failure event is tracked either
        // way, with an empty message when there is no reason.
        if (o != null && !TextUtils.isEmpty(o.toString())) {
            reason = o.toString()
            val message = o.toString()
            showDialogWithMessage(message)
        }

        val noteInfo = LinkedHashMap<String, Any>()
        noteInfo["Message"] = reason
        noteInfo["Type"] = "Shopify Validation"
        analyticsTracker.trackEvent("Credit Card Payment Failed", noteInfo)
    }

    private fun openWebviewCheckout() {
        val intent = Intent(this, OnePageCheckoutActivity::class.java)
        intent.putExtra("payment_amount", paymentAmount)

        val extras = Bundle()
        // The buy-now flag is stored globally and also passed both inside the extras bundle and on
        // the intent, so the next screen can read it from any of these places.
        AppConfig.isFromBuyNow = isFromBuyNow

        // Payment info is tracked before the web checkout opens, using the current checkout id.
        analyticsTracker.trackPaymentInfo(sdkUtility!!.getCheckoutNew().id, selectedPaymentOption)

        extras.putParcelable(
            getString(R.string.tag_payment_model),
            selectedPaymentOption as Parcelable?
        )
        extras.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
        intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
        intent.putExtra(getString(R.string.type), "checkout_type_webview")
        intent.putExtra("EXTRA", extras)

        startActivity(intent)
        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    fun showDialogWithMessage(message: String) {
        try {
            AppLogger.log("SinglePageCheckoutActivityshowDialogWithMessage")
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_update_cart_alert))
            // Not cancelable, so the user must confirm with the button. Errors while showing the
            // dialog are ignored.
            builder.setCancelable(false)
            builder.setMessage(message)
            builder.setPositiveButton(getString(R.string.Ok)) { dialog, _ ->
                dialog.dismiss()
            }
            builder.create().show()
        } catch (e: Exception) {
        }
    }

    /**
     * Builds the order summary rows in this order: subtotal, optional hidden-price total,
     * discount, then an optional tax row. When isBuyNow is true, only the buy-now item is used
     * instead of the cart.
     */
    fun buildOrderSummaryItems(isBuyNow: Boolean, context: Context): ArrayList<OrderDetailsItemModel>? {
        try {
            var cartItems: ArrayList<ShoppingCartItem>? = ArrayList()
            if (isBuyNow) {
                cartItems.add(appDataHandler!!.getBuyNowItem())
            } else {
                cartItems = appDataHandler!!.getCartItems()
            }

            val orderSummaryItems = ArrayList<OrderDetailsItemModel>()
            orderSummaryItems.clear()
            val subTotalItem = OrderDetailsItemModel()
            val discountItem = OrderDetailsItemModel()
            val taxItem = OrderDetailsItemModel()
            subTotalItem.setName(context.getString(R.string.sub_total_text))
            discountItem.setName(context.getString(R.string.discount))
            taxItem.setName(context.getString(R.string.tax_title))
            discountItem.setIsAdd(false)
            subTotalItem.setIsAdd(true)
            taxItem.setIsAdd(true)

            var strikeAmount = 0f
            // An empty or missing cart gives only a zero subtotal and a zero discount, with no tax
            // line.
            if (cartItems == null || cartItems.size <= 0) {
                subTotalItem.setAmount(0f)
                discountItem.setAmount(0f)
                orderSummaryItems.add(subTotalItem)
                orderSummaryItems.add(discountItem)
                return orderSummaryItems
            }

            var discountAmount = 0f
            // A checkout-level discount counts only when marked applicable, and line discounts add
            // on top of it.
            if (Checkout.getDiscount() != null) {
                val applicable = Checkout.getDiscount().applicable
                if (applicable) {
                    discountAmount = Checkout.getDiscount().amount.toFloat()
                }
            }

            var cost = 0f
            var hidden = 0f

            val utility = Utility.getInstance(applicationContext)

            // Each item adds to the running totals on its own, so one bad item is reported and the
            // rest of the cart still counts toward the summary.
            for (item in cartItems) {
                // A failing item is reported and the remaining items are still counted
                try {
                    val product = item.getProduct()
                    var lineCost = 0f
                    var lineStrikeAmount = 0f
                    var lineDiscount = 0f
                    // Items whose product has a type are counted only through their hidden price,
                    // never in cost or strikeAmount, so they add nothing to the subtotal or
                    // discount lines.
                    if (product.getProduct_type() != null) {
                        if (product.getHiddenProductPrice() != null && item.getQuantity() > 0) {
                            val hiddenProductPrice = product.getHiddenProductPrice()
                            if (!TextUtils.isEmpty(hiddenProductPrice)) {
                                if (item.getQuantity() > 0) {
                                    // Hidden price is per unit, so it is scaled by quantity; for
                                    // example a hidden price of 3 with quantity 2 adds 6.
                                    hidden += hiddenProductPrice.toFloat()*item.getQuantity()
                                }
                            }
                        }
                    } else {
                        val varient: Variant = utility.getVariantByVariantId(
                            item.getVariant_id(),
                            item.getProduct().getVariantList()
                        )
                        val price = varient.getPrice()
                        lineCost = item.getQuantity() * price
                        cost += lineCost

                        val original = varient.getOriginal_price()
                        // The original price counts only when it is set and above the selling
                        // price; otherwise the strike amount equals the line cost and gives no
                        // discount.
                        if (original > 0f && original > price) {
                            lineStrikeAmount = original * item.getQuantity()
                        } else {
                            lineStrikeAmount = price * item.getQuantity()
                        }
                        strikeAmount += lineStrikeAmount

                        var attributes = item.getCustomAttributes()
                        val filteredAttributes = LinkedHashMap<String, String>()
                        if (attributes != null) {
                            // Leave out the attributes named by the product's excluded properties
                            var isFiltered = false
                            if (product.getExcludeProperties() != null) {
                                val excludeProperties = item.getProduct().getExcludeProperties()
                                if (!TextUtils.isEmpty(excludeProperties)) {
                                    for ((key, value) in attributes) {
                                        // The excluded property is one string matched against each
                                        // key, ignoring case; every other attribute is kept in
                                        // order.
                                        if (!excludeProperties.equals(key, true)) {
                                            filteredAttributes[key] = value
                                        }
                                    }
                                    isFiltered = true
                                }
                            }
                            // Without exclusions, or when the exclusion string is empty, the
                            // unfiltered attributes are used as they are.
                            if (isFiltered) {
                                attributes = filteredAttributes
                            }

                            // A malformed linked-products value or a non-numeric discount drops
                            // the rest of this block for the item, but its cost and strike amount
                            // still count.
                            try {
                                if (attributes.containsKey("pa_linked_products")) {
                                    // Each linked product with an id and a price adds price times
                                    // its own qty to the hidden total; for example price 5 and qty
                                    // 3 add 15.
                                    val array = JSONArray(attributes["pa_linked_products"])
                                    for (j in 0 until array.length()) {
                                        val jsonObject: JSONObject = array.getJSONObject(j)
                                        if (!TextUtils.isEmpty(jsonObject.getString("product_id")) && !jsonObject.isNull("price")) {
                                            val linkedPrice = jsonObject.getString("price")
                                            val linkedQty = jsonObject.getString("qty")
                                            if (!TextUtils.isEmpty(linkedPrice)) {
                                                hidden += linkedPrice.toFloat() * linkedQty.toFloat()
                                            }
                                        }
                                    }
                                }
                                if (attributes.containsKey("line_item_discounted_amount")) {
                                    val discountedAmount = attributes["line_item_discounted_amount"]
                                    if (!TextUtils.isEmpty(discountedAmount)) {
                                        // The attribute holds a per-unit discount, so it is
                                        // multiplied by the item quantity.
                                        lineDiscount = item.getQuantity() * discountedAmount!!.toFloat()
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // A line item discount wins over the strike-through difference
                    if (lineDiscount > 0f) {
                        discountAmount += lineDiscount
                    } else if (lineStrikeAmount > lineCost) {
                        discountAmount += lineStrikeAmount - lineCost
                    }
                } catch (e: Exception) {
                    val reportTask = ErrorReportTask(
                        context,
                        e,
                        AppConfig.config.getApp_id(),
                        "",
                        javaClass.getSimpleName()
                    )
                    reportTask.execute()
                }
            }

            // The subtotal shows pre-discount prices when they are higher. Paired with the
            // discount line, subtotal minus discount then equals the summed selling prices.
            if (strikeAmount > cost) {
                subTotalItem.setAmount(strikeAmount)
            } else {
                subTotalItem.setAmount(cost)
            }
            discountItem.setAmount(discountAmount)
            orderSummaryItems.add(subTotalItem)
            // The hidden line is added only when positive, and it sits between the subtotal and
            // the discount.
            if (hidden > 0f) {
                val hiddenItem = OrderDetailsItemModel()
                hiddenItem.setName(context.getString(R.string.total_price_cart_item))
                hiddenItem.setIsAdd(true)
                hiddenItem.setAmount(hidden)
                orderSummaryItems.add(hiddenItem)
            }
            orderSummaryItems.add(discountItem)

            try {
                var taxAmount = 0f
                val sdkUtility = SDKUtility.getInstance(context)
                if (sdkUtility.cart != null) {
                    val totalTax: BigDecimal = sdkUtility.cart.totalTaxAmount
                    // Tax comes from the cart and not from the items. It is shown only when above
                    // zero.
                    if (totalTax.toFloat() > 0f) {
                        taxAmount = totalTax.toFloat()
                    }
                }

                if (taxAmount > 0f) {
                    taxItem.setAmount(taxAmount)
                    orderSummaryItems.add(taxItem)
                }

                return orderSummaryItems
            } catch (e: Exception) {
                return orderSummaryItems
            }
        } catch (e: Exception) {
            val reportTask = ErrorReportTask(
                context,
                e,
                AppConfig.config.getApp_id(),
                "",
                javaClass.getSimpleName()
            )
            reportTask.execute()
            return null
        }
    }

    fun trackGuestLogin(id: String) {
        try {
            val propMap = LinkedHashMap<String, Any>()
            propMap["email"] = id
            propMap["Source"] = "Addresses"
            analyticsTracker.trackEvent("Guest User Login", propMap)
            // Guest login is tracked with the address screen as its source.
            ensureUtility(id, "Addresses")
        } catch (e: Exception) {
        }
    }

    /**
     * Only makes sure the Utility instance can be created. Failures are reported with the app id
     * and device info.
     */
    private fun ensureUtility(customerId: String, type: String) {
        try {
            Utility.getInstance(this)
        } catch (e: Exception) {
            val reportTask = ErrorReportTask(
                this,
                e,
                ApiKeys.appId,
                ApiKeys.deviceInfo,
                javaClass.getSimpleName()
            )
            reportTask.execute()
        }
    }

    fun addProductsToCart(productModels: ArrayList<ProductModel>) {
        val lineItems = sdkUtility!!.getCheckoutNew().lineItems
        appHelper!!.addToCart(this, productModels, progressDialog, false, true, object : TaskCallback {
            override fun onTaskCompleted(response: Any) {
            }

            override fun onTaskFailed(response: Any) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sent on every destroy so that listeners for payment polling are notified when this
        // screen goes away.
        sendBroadcast(Intent("payment_polling_broadcast"))
    }

    override fun onBackPressed() {
        // Back navigation is blocked while the progress layout is visible, so an in-flight payment
        // or order step cannot be left midway.
        if (binding!!.progressLayout.getVisibility() == View.GONE || binding!!.progressLayout.getVisibility() == View.INVISIBLE) {
            super.onBackPressed()
        }
    }

    override fun onActionResult(id: String, bundle: Bundle) {
    }

    override fun onConfigReceived(appFeatureId: String, message: String, configModel: ConfigModel) {
    }

    override fun onSessionStart() {
    }

    override fun onSessionEnd() {
    }
}
