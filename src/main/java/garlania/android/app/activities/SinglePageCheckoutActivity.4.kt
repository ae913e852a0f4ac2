package garlania.android.app.activities

import android.annotation.SuppressLint
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import ecommerce.privaza.shopify.model.Checkout
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.utils.Logger
import garlania.android.app.R
import garlania.android.app.callbacks.CheckoutCallback
import garlania.android.app.databinding.CheckoutBinding

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {
    private var orderDetailsItems: ArrayList<OrderDetailsItemModel>? = null
    private var paymentAmount: Float = 0.toFloat()
    private var couponCode: String? = null
    private var binding: CheckoutBinding? = null

    private fun refreshOrderSummary(){
        // With a null or empty list nothing is touched, so the summary, coupon views and totals
        // keep their previous state.
        if (!(orderDetailsItems == null) && !(orderDetailsItems!!.size == 0)) {
            binding!!.orderSummaryLayout.visibility = View.VISIBLE
            // Rows are cleared first so each refresh does not append duplicates.
            binding!!.orderDetailsContainer.removeAllViews()
            // Reset before the loop so repeated refreshes rebuild the total instead of adding to
            // the old one.
            paymentAmount = 0.0f
            // Total is a signed sum: rows with isAdd add, others subtract. Example: subtotal 50
            // (add), shipping 5 (add), tax credit 3 (subtract) gives 52.
            for (i in 0..(orderDetailsItems!!.size - 1)) {

                val orderDetail = orderDetailsItems!![i]
                @SuppressLint("InflateParams") val orderDetailsItemView = layoutInflater.inflate(R.layout.order_details_item, null)


                val nameTxtView = orderDetailsItemView
                        .findViewById<View>(R.id.order_details_item_name_textview) as TextView
                val valueTxtView = orderDetailsItemView
                        .findViewById<View>(R.id.order_details_item_value_textview) as TextView

                //fill this view with values from "orderDetail"
                val rowName = orderDetail.name
                val rowValue = orderDetail.amount
                nameTxtView.text = rowName
                Logger.debug("RowName", rowName + "..." + rowValue)

                // A shipping row with amount exactly 0 shows the "free" label in green instead of
                // a formatted zero; it still enters the total as 0.
                if (rowName.equals(getString(R.string.shipping_charges), ignoreCase = true) && rowValue == 0.0f) {
                    valueTxtView.text = getString(R.string.label_free)
                    valueTxtView.setTextColor(resources.getColor(R.color.green))
                } else {
                    valueTxtView.text = utility.formatPrice(orderDetail.amount.toString())
                }
                if (orderDetail.isAdd) {
                    paymentAmount += orderDetail.amount
                } else {
                    paymentAmount -= orderDetail.amount
                }
                //add the view to the parent layout
                binding!!.orderDetailsContainer.addView(orderDetailsItemView)
            }

            // The applied-coupon views show only for an applicable discount with a non-empty code
            // and an amount above zero; otherwise the apply-coupon entry is shown and couponCode
            // is cleared.
            if (Checkout.discount != null && Checkout.discount.applicable
                    && Checkout.discount.code.isNotEmpty() && Checkout.discount.amount.toDouble() > 0.0) {
                binding!!.appliedCouponLayout!!.visibility = View.VISIBLE
                binding!!.applyCouponView.visibility = View.GONE

                binding!!.discountDetailsLayout.visibility = View.VISIBLE
                binding!!.couponActionView.visibility = View.VISIBLE
                couponCode = Checkout.discount.code
                val discountTag = mainSharedPreferences.getString(getString(R.string.tag_mobile_discount), "")!!
                // hide the mobile discount tag from the shown coupon code
                if (!TextUtils.isEmpty(discountTag) && couponCode!!.contains(discountTag)) {
                    couponCode = couponCode!!.replace(discountTag, "")
                }

                // The code is HTML-escaped before going into the markup, so characters like < or &
                // in a coupon show as text and are not parsed by Html.fromHtml.
                val applyCouponInputString = "<font color=\"#0099cc\">" + TextUtils.htmlEncode(couponCode) + "</font> " +
                        getString(R.string.msg_discount_applied) + "</font>"
                binding!!.discountAppliedTextView.text = Html.fromHtml(applyCouponInputString)
                val amountPaidInString = utility.formatPrice(Checkout.discount.amount)
                binding!!.couponAmountTextView.text = getString(R.string.msg_coupon_code_applied_message) + " " + amountPaidInString
                binding!!.couponActionView.tag = Checkout.discount.code
            } else {
                couponCode = ""
                binding!!.appliedCouponLayout!!.visibility = View.GONE
                binding!!.applyCouponView.visibility = View.VISIBLE

                binding!!.discountDetailsLayout.visibility = View.GONE
                binding!!.couponActionView.visibility = View.GONE
            }
            Logger.debug("OrderItemTotal", paymentAmount.toString() + "...")
            // Both total views get the same value, so the two always agree.
            binding!!.orderTotalTextView.text = utility.formatPrice(paymentAmount.toString())
            binding!!.totalAmountTextView.text = utility.formatPrice(paymentAmount.toString())
        }
    }

    companion object
}
