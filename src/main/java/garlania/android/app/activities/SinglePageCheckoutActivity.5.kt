package garlania.android.app.activities

import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.model.checkout.Checkout.GiftCard
import ecommerce.plobalapps.shopify.model.checkout.Discount
import org.json.JSONObject
import privaza.android.baselib.customView.FlowLayout
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.utils.AppDataHandler
import privaza.android.baselib.utils.LogHelper
import garlania.android.app.R
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.utils.AppHelper
import garlania.android.app.utils.AppLogger
import garlania.android.app.utils.CheckoutCallback

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

    private var orderDetailsItems: ArrayList<OrderDetailsItemModel>? = null
    private var couponCode: String? = null
    private var isLoading: Boolean = false
    private var isAddressSelected: Boolean = false
    private var creditCardJson: JSONObject? = null
    private lateinit var inflater: LayoutInflater
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var billingAddress: AddressModel? = null
    private var shippingAddress: AddressModel? = null
    private var selectedPaymentOption: PaymentOptionsModel? = null
    private lateinit var appHelper: AppHelper
    private var isFromBuyNow: Boolean = false
    private final val emailRequestCode = 0
    private var isFirstLoad = true
    private var sdkUtility: SDKUtility? = null
    private var binding: CheckoutBinding? = null
    private var checkoutCallback: CheckoutCallback? = null
    private var appDataHandler: AppDataHandler? = null

    // Fills the order summary: address and payment sections, line items, gift cards, discount and total.
    private fun displayOrderDetails() {
        updateCartSummary()
        AppLogger.log("SinglePageCheckoutActivitydisplayOrderDetails")
        // The non-null assertions assume the SDK has already built a checkout and a bundle holding
        // the order-details list. This method throws if either is missing.
        val bundle = sdkUtility!!.orderDetailsFromCheckOut
        val orderDetails = bundle.getParcelableArrayList<OrderDetailsItemModel>(resources.getString(R.string.cart_order_details))!!
        val discountAllocations = sdkUtility!!.checkoutNew.discountAllocations
        // With an empty order list, nothing on the screen is rebuilt, not even the total.
        if (orderDetails.size != 0) {
            if (sdkUtility!!.checkoutNew != null) {
                // A zero payment due is a free order. In that case the billing and card sections
                // are hidden only when the selected option is credit card. Any other option shows
                // the free-order layout instead.
                if (sdkUtility!!.checkoutNew.paymentDue.toDouble() > 0) {
                    binding!!.freeOrderLayout.visibility = View.GONE
                    if (billingAddress != null && shippingAddress != null) {
                        // Matching ids mean billing equals shipping. The separate billing form is
                        // hidden and the same-address box is shown ticked.
                        if (!billingAddress!!.id.equals(shippingAddress!!.id)) {
                            binding!!.billingAddressLayout.visibility = View.VISIBLE
                            binding!!.sameAddressCheckImage.setImageResource(R.drawable.select_box)
                        } else {
                            isFirstLoad = true
                            binding!!.billingAddressLayout.visibility = View.GONE
                            binding!!.sameAddressCheckImage.setImageResource(R.drawable.selected)
                        }
                        binding!!.sameAddressLayout.visibility = View.VISIBLE
                        binding!!.billingLayout.visibility = View.VISIBLE
                    }
                    // Only a JSON object carrying a "number" key counts as entered card data.
                    // Anything else shows the prompt to add payment.
                    if (creditCardJson != null && creditCardJson!!.has("number")) {
                        val number = creditCardJson!!.getString("number")
                        binding!!.paymentInfoTextView.text = TextFormatter.maskCardNumber(number)
                    } else {
                        binding!!.addPaymentLayout.visibility = View.VISIBLE
                        binding!!.paymentInfoTextView.text = getString(R.string.add_payment_info)
                    }


                } else {
                    if (selectedPaymentOption != null) {
                        if (selectedPaymentOption!!.id.equals(getString(R.string.credit_card), ignoreCase = true)) {
                            binding!!.billingLayout.visibility = View.GONE
                            binding!!.billingAddressLayout.visibility = View.GONE
                            binding!!.sameAddressLayout.visibility = View.GONE
                            binding!!.addPaymentLayout.visibility = View.GONE
                            binding!!.paymentInfoTextView.text = getString(R.string.order_free_payment_not_required)
                        } else {
                            binding!!.freeOrderLayout.visibility = View.VISIBLE
                        }
                    }
                }
            }
            var grandTotal = 0.0f
            // Both containers are cleared first so that calling this method again does not
            // duplicate rows or gift-card chips.
            binding!!.orderDetailsContainer.removeAllViews()
            binding!!.giftCardFlowLayout.removeAllViews()
            var isGiftCardApplied = false
            var coupon: Discount?
            coupon = null
            val gson = Gson()
            var i = 0
            // Each entry adds one row to the order summary and is totalled into grandTotal. That
            // total is shown only when the bundle has no total_price entry.
            while (i < orderDetails.size) {
                LogHelper.log("OrderItemDetail", orderDetails[i].name)
                val orderDetailsItem = orderDetails[i]
                val convertView = layoutInflater.inflate(R.layout.order_details_item, null)
                val orderName: String?
                var giftCard: GiftCard?
                if (orderDetailsItem.id != null) {
                    // Gift-card and coupon rows carry their details as JSON in the name field. A
                    // gift-card row is labelled with only the last digits behind a mask.
                    if (orderDetailsItem.id == getString(R.string.tag_gift_card)) {
                        giftCard = gson.fromJson(orderDetailsItem.name, GiftCard::class.java)
                        orderName = "${getString(R.string.msg_offer_title_gift)} : ${"****"}${giftCard.lastDigits}"
                    } else if (orderDetailsItem.id == getString(R.string.tag_discount_coupon)) {
                        giftCard = null
                        coupon = gson.fromJson(orderDetailsItem.name, Discount::class.java)
                        orderName = getString(R.string.discount)
                    } else {
                        // Among tagged rows, only the shipping rate keeps its own name. Any other
                        // tag shows an empty label.
                        orderName = if (orderDetailsItem.id.equals(getString(R.string.tag_shipping_rate), ignoreCase = true)) {
                            orderDetailsItem.name
                        } else {
                            null
                        }
                        giftCard = null
                    }
                    // Once a coupon is found it stays set for the rest of the loop. A coupon row
                    // or the SDK's local discount therefore keeps the applied-coupon layout
                    // visible for every later row.
                    if (coupon == null) {
                        val localDiscount = sdkUtility!!.localDiscount
                        if (localDiscount != null) {
                            coupon = localDiscount
                        }
                    }
                } else {
                    // TextUtils.isEmpty(null) is always true, so rows with no id always show their
                    // own name.
                    if (TextUtils.isEmpty(null)) {
                        orderName = orderDetailsItem.name
                        giftCard = null
                    } else {
                        giftCard = null
                        orderName = null
                    }

                }
                val order_details_item_name_tv = convertView.findViewById<View>(R.id.order_details_item_name_textview) as TextView
                val order_details_item_value_tv = convertView.findViewById<View>(R.id.order_details_item_value_textview) as TextView
                val amount = orderDetailsItem.amount
                order_details_item_name_tv.text = orderName
                // A shipping rate of exactly zero is shown as "free" in green instead of a price.
                if (orderDetailsItem.id != null && orderDetailsItem.id == getString(R.string.tag_shipping_rate) && amount == 0.0f) {
                    order_details_item_value_tv.setText(getString(R.string.label_free))
                    order_details_item_value_tv.setTextColor(resources.getColor(R.color.green))
                } else {
                    var finalOrderamt = TextFormatter.formatPrice(orderDetailsItem.amount.toString())
                    // Rows with isAdd false are deductions. They are shown with a leading minus,
                    // in green, and are subtracted from grandTotal.
                    if(!orderDetailsItem.isAdd){
                        finalOrderamt = "- ${finalOrderamt}"
                        order_details_item_value_tv.setTextColor(ContextCompat.getColor(applicationContext, R.color.green))
                    }
                    order_details_item_value_tv.setText(finalOrderamt)
                }

                // The shipping line is shown and totalled less the first discount allocation
                var shippingAdjustedIsDone = false
                if (discountAllocations != null && discountAllocations.size > 0 && orderDetailsItem.id != null && orderDetailsItem.id == getString(R.string.tag_shipping_rate)) {
                    val trip: Float = orderDetailsItem.amount
                    val discAmount = discountAllocations[0].amount.toFloat()
                    val tripTotal = (trip - discAmount).toFloat()
                    order_details_item_value_tv.setText(TextFormatter.formatPrice(tripTotal.toString()))
                    if(tripTotal<=0){
                        order_details_item_value_tv.setTextColor(ContextCompat.getColor(applicationContext,R.color.green))
                        order_details_item_value_tv.setText(getString(R.string.label_free))
                    }
                    if(orderDetailsItem.isAdd){
                        grandTotal +=tripTotal
                    }else{
                            grandTotal -=tripTotal

                    }
                    shippingAdjustedIsDone = true
                }
                // When the shipping adjustment has run, the raw amount is skipped, so the shipping
                // row is never counted twice.
                if (!shippingAdjustedIsDone) {
                    if(orderDetailsItem.isAdd){
                        grandTotal += orderDetailsItem.amount

                    }else{
                        grandTotal -= orderDetailsItem.amount

                    }
                }
                //  group for gift cards
                if (giftCard != null) {
                    isGiftCardApplied = true
                    binding!!.giftCardFlowLayout.visibility = View.VISIBLE
                    val view = layoutInflater.inflate(R.layout.payment_options_gift_card_item_flow_layout, null)
                    val textView = view.findViewById<View>(R.id.payment_options_gift_name) as TextView
                    val removeImgView = view.findViewById<View>(R.id.payment_options_gift_remove_iv) as ImageView
                    removeImgView.setColorFilter(ContextCompat.getColor(applicationContext, R.color.green))
                    textView.text = "${"****"}${giftCard.lastDigits}"
                    val viewCur = view.findViewById<View>(R.id.payment_options_gift_remove) as RelativeLayout
                    // The click handler captures this row's JSON, so the removal warning receives
                    // the matching card. Removal is refused while offline.
                    viewCur.setOnClickListener(View.OnClickListener {
                        if (connectionDetector.isConnected) {
                            showRemoveGiftCardWarning(orderDetailsItem.name)
                        } else {
                            showToast(getString(R.string.check_internet))
                        }
                    })
                    val addItemParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT)
                    addItemParams.rightMargin = this@SinglePageCheckoutActivity.resources.getDimension(R.dimen.top_margin_10).toInt()
                    view.layoutParams = addItemParams
                    binding!!.giftCardFlowLayout.addView(view)
                }
                // This block runs on every row, so the coupon section ends up reflecting the
                // coupon state as of the last row. A coupon whose amount is zero or below is
                // treated as no coupon at all.
                if (coupon != null && coupon.amount.toDouble() > 0) {
                    binding!!.applyCouponLayout.visibility = View.GONE
                    binding!!.appliedCouponLayout.visibility = View.VISIBLE
                    binding!!.removeCouponView.visibility = View.VISIBLE
                    couponCode = coupon.code
                    // The stored mobile-discount marker is stripped from the code before display.
                    // An empty marker is skipped, because every string contains the empty string.
                    // The raw code is still kept on removeCouponView's tag.
                    val mobileDiscountString = mainSharedPreferences.getString(getString(R.string.tag_mobile_discount), "")!!
                    if (!TextUtils.isEmpty(mobileDiscountString) && couponCode!!.contains(mobileDiscountString)) {
                        couponCode = couponCode!!.replace(mobileDiscountString, "")
                    }
                    val msg: Spanned = Html.fromHtml("<font color=\"#0099cc\">$couponCode</font> ${getString(R.string.msg_discount_applied)}</font>")
                    binding!!.couponAppliedTextView.text = msg
                    val amountText = TextFormatter.formatPrice(coupon.amount)
                    val message = getString(R.string.msg_coupon_code_applied_message) + " " + amountText
                    binding!!.couponAmountTextView.text = message
                    binding!!.removeCouponView.tag = coupon.code
                } else {
                    couponCode = ""
                    binding!!.applyCouponLayout.visibility = View.VISIBLE
                    binding!!.appliedCouponLayout.visibility = View.GONE
                    binding!!.removeCouponView.visibility = View.GONE
                }
                binding!!.orderDetailsContainer.addView(convertView)
                i++
            }
            // The "add gift card" chip is appended after the card chips, and only when at least
            // one card was applied.
            if (!isGiftCardApplied) {
                binding!!.giftCardFlowLayout.visibility = View.GONE
            } else {
                val addCouponView = layoutInflater.inflate(R.layout.payment_options_gift_card_add_sing, null)
                addCouponView.setOnClickListener(View.OnClickListener { showGiftCouponDialog() })
                val cellHeight = this@SinglePageCheckoutActivity.resources.getDimension(R.dimen.top_margin_26).toInt()
                val addItemParams = FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, cellHeight)
                addItemParams.rightMargin = 1
                addCouponView.layoutParams = addItemParams
                binding!!.giftCardFlowLayout.addView(addCouponView)
            }
            // A total_price value from the bundle takes priority over the locally summed
            // grandTotal.
            if (bundle.containsKey(getString(R.string.total_price))) {
                binding!!.totalPriceTextView.text = TextFormatter.formatPrice(bundle.getString(getString(R.string.total_price)))
            } else {
                binding!!.totalPriceTextView.text = TextFormatter.formatPrice(grandTotal.toString())
            }
        }
    }

    companion object
}
