package garlania.android.app.activities

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.core.content.ContextCompat
import ecommerce.privaza.shopify.cart2.CartTask
import ecommerce.privaza.shopify.cart2.RemoveLineItemTask
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.model.Checkout
import ecommerce.privaza.shopify.model.Checkout2.ShippingRate
import java.math.BigDecimal
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.listeners.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.utils.ErrorReportTask
import garlania.android.app.R
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.orders.AddressListFragment
import garlania.android.app.utils.AppLogger
import garlania.android.app.utils.CheckoutCallback

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

    companion object

    private var selectedPaymentOption: PaymentOptionsModel? = null
    var binding: CheckoutBinding? = null
    private var paymentAmount = 0f
    private var isFromBuyNow = false
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var guestEmail = ""
    private val emailRequestCode = 0

    // ==================== SHIPPING ====================

    private fun fetchShippingCharge(shippingRate: ShippingRate, singleCharge: Boolean) {
        RemoveLineItemTask(-1, null, applicationContext,
            getString(R.string.set_shipping_charge), shippingRate,
            object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    // Coupons are enabled and offers disabled before the view updates, so this
                    // happens even if an update below throws.
                    setCouponEnabled(true)
                    if (isOffersVisible()) setOffersEnabled(false)

                    binding!!.shippingSummaryLayout.visibility

                    // Analytics are sent only when the rate was picked from several options, not
                    // when it was applied as the single available charge.
                    if (!singleCharge) {
                        analyticsTracker.sendSelectedShippingAnalytics(
                            this@SinglePageCheckoutActivity.applicationContext,
                            shippingRate, paymentAmount)
                    }

                    binding!!.progressBar!!.visibility = View.GONE
                    binding!!.shippingChargeText.visibility = View.GONE
                    binding!!.shippingRateText.visibility = View.GONE
                    binding!!.shippingRateLayout.visibility = View.GONE
                    // The loader shown here is hidden again at the start of the try block, so on
                    // success the user never sees it.
                    binding!!.shippingLoader.visibility = View.VISIBLE

                    try {
                        binding!!.shippingLoader.visibility = View.GONE
                        binding!!.shippingDetailsLayout!!.visibility = View.VISIBLE
                        binding!!.shippingRateLayout.visibility = View.VISIBLE
                        binding!!.shippingRateText.visibility = View.VISIBLE
                        binding!!.shippingRateText.text = shippingRate.title
                        binding!!.shippingChargeText.visibility = View.VISIBLE

                        // compareTo is used instead of equals because BigDecimal.equals also
                        // compares scale. With equals, a price of 0.00 would not match zero.
                        if (shippingRate.price
                                .compareTo(BigDecimal(0.0)) == 0) {
                            binding!!.shippingChargeText.setTextColor(
                                ContextCompat.getColor(
                                    this@SinglePageCheckoutActivity.applicationContext,
                                    R.color.green))
                            binding!!.shippingChargeText.text =
                                getString(R.string.label_free)
                        } else {
                            // Payment options are refreshed only for a paid rate; a free rate only
                            // shows the green "free" label.
                            refreshPaymentOptions()
                        }
                        updateCouponSection(true)
                        refreshCartSummary()
                        updatePaymentSection()
                    } catch (e: Exception) {}
                }

                // On failure only the loaders are hidden and the rate title is shown again; the
                // coupon and offers state is left unchanged.
                override fun onTaskFailed(response: Any) {
                    binding!!.shippingLoader.visibility = View.GONE
                    binding!!.progressBar!!.visibility = View.GONE
                    binding!!.shippingRateText.visibility = View.VISIBLE
                }
            }).start()
    }

    // ==================== ADDRESS ====================

    private fun showShippingAddress(shippingAddress: AddressModel?) {
        try {
            if (shippingAddress != null) {
                var addrText = ""
                if (!TextUtils.isEmpty(shippingAddress.company))
                    addrText += shippingAddress.company
                // The newline is added only when a company was written, so the address starts
                // directly with address1 when there is no company.
                if (!TextUtils.isEmpty(addrText)) addrText += "\n"
                addrText += shippingAddress.address1
                if (!TextUtils.isEmpty(shippingAddress.address2))
                    addrText += ", " + shippingAddress.address2
                // Example: city "Pune" and state "MH" give ", Pune, MH"; with an empty state it is
                // just ", Pune".
                val cityLine: String = if (!TextUtils.isEmpty(shippingAddress.state))
                    shippingAddress.city + ", " + shippingAddress.state
                else
                    shippingAddress.city
                addrText += ", $cityLine"
                if (!TextUtils.isEmpty(shippingAddress.pincode))
                    addrText += " - " + shippingAddress.pincode
                addrText += ", " + shippingAddress.country
                if (!TextUtils.isEmpty(shippingAddress.mobile))
                    // trimIndent strips the leading blank lines and the indentation, so only the
                    // mobile number is appended, directly after the country with no separator.
                    addrText += ("\n\n     " + shippingAddress.mobile + "\n     ").trimIndent()

                binding!!.shippingAddressText!!.text = addrText
                binding!!.shippingNameText.text =
                    shippingAddress.first_name + " " + shippingAddress.last_name
            } else {
                // With a null address the whole shipping block is hidden. The name and text views
                // keep whatever they showed before.
                binding!!.shippingAddressLayout.visibility = View.GONE
            }
        } catch (e: Exception) {}
    }

    private fun showBillingAddress(billingAddress: AddressModel?) {
        // A null billing address changes nothing; the billing views keep their previous content
        // and visibility.
        if (billingAddress != null) {
            try {
                var addrText = ""
                if (!TextUtils.isEmpty(billingAddress.company))
                    addrText += billingAddress.company
                if (!TextUtils.isEmpty(addrText)) addrText += "\n"
                addrText += billingAddress.address1
                if (!TextUtils.isEmpty(billingAddress.address2))
                    addrText += ", " + billingAddress.address2
                val cityLine: String = if (!TextUtils.isEmpty(billingAddress.state))
                    billingAddress.city + ", " + billingAddress.state
                else
                    billingAddress.city
                addrText += ", $cityLine"
                if (!TextUtils.isEmpty(billingAddress.pincode))
                    addrText += " - " + billingAddress.pincode
                addrText += ", " + billingAddress.country
                if (!TextUtils.isEmpty(billingAddress.mobile))
                    addrText += ("\n\n     " + billingAddress.mobile + "\n     ").trimIndent()

                binding!!.billingAddressText!!.text = addrText
                binding!!.billingNameText.text =
                    billingAddress.first_name + " " + billingAddress.last_name
                // The billing name is made visible only here, after the address text was written
                // without throwing.
                binding!!.billingNameText.visibility = View.VISIBLE
            } catch (e: Exception) {}
        }
    }

    // ==================== ACTIVITY RESULTS ====================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        try {
            AppLogger.log(
                "SinglePageCheckoutActivityonActivityResult-requestCode-$requestCode")
            var orderId: String? = ""

            when {
                // Both login (201) and register (202) results count as success only when their
                // extra equals 10. The guest email is then cleared in favour of the signed-in
                // customer before the saved addresses are loaded.
                requestCode == 201 -> {
                    if (data != null && data.getIntExtra("login", 0) == 10) {
                        guestEmail = ""
                        updateSignedInLabel()
                        loadCustomerAddress()
                    }
                }
                requestCode == 202 -> {
                    if (data != null && data.getIntExtra("register", 0) == 10) {
                        guestEmail = ""
                        updateSignedInLabel()
                        loadCustomerAddress()
                    }
                }
                requestCode == emailRequestCode -> {
                    if (data != null && data.hasExtra("email_id")) {
                        val email = data.getStringExtra("email_id")
                        if (!TextUtils.isEmpty(email)) {
                            guestEmail = email.toString()
                            binding!!.signedInAsText.setText(
                                getString(R.string.signed_in_as) + " " + email)
                        }
                    }
                }
                requestCode == 301 -> {
                    // Results for 301 are ignored unless AddressListFragment.isEnabled() returns
                    // true.
                    if (data != null && AddressListFragment.isEnabled()) {
                        if (data.hasExtra("orderId")) orderId = data.getStringExtra("orderId")
                        // A missing order id, or one starting with "0", counts as no order. Only
                        // then is the cart reloaded, and the web checkout opens only if the result
                        // also carried a "url" extra.
                        if (TextUtils.isEmpty(orderId) || orderId!!.startsWith("0")) {
                            // No valid order id returned
                            binding!!.loadingOverlay.visibility = View.VISIBLE
                            // The loading overlay stays visible until this cart task reports back;
                            // both callbacks hide it.
                            CartTask(-1, null, applicationContext, null, false, "",
                                object : TaskCallback {
                                    override fun onTaskCompleted(response: Any) {
                                        binding!!.loadingOverlay.visibility = View.GONE
                                        sdkUtility = SDKUtility.getInstance(applicationContext)
                                        // The shared Checkout state is reset only when there is
                                        // neither a local discount nor a session, so an applied
                                        // discount or a live session survives the cart reload.
                                        if (sdkUtility?.getLocalDiscount() == null &&
                                            Checkout.session == null) {
                                            Checkout.reset()
                                        }
                                        updatePaymentSection()
                                        if (data != null && data.hasExtra("url")) {
                                            try {
                                                val intent = Intent(applicationContext,
                                                    OnePageCheckoutActivity::class.java).apply {
                                                    putExtra("payment_amount", paymentAmount)
                                                    val integrationList = integrations
                                                    // Integrations are attached only when the list is
                                                    // non-empty, so the receiver has to handle the extra
                                                    // being absent.
                                                    if (integrationList != null && integrationList.size > 0) {
                                                        putExtra(getString(R.string.integrations), integrationList)
                                                    }
                                                    // With no order id, the web checkout always gets the
                                                    // fixed "Other" payment option, not
                                                    // selectedPaymentOption.
                                                    val paymentModel = PaymentOptionsModel().apply {
                                                        name = "Other"; id = "other"
                                                    }
                                                    val fcBundle = Bundle().apply {
                                                        putParcelable(getString(R.string.tag_payment_model), paymentModel)
                                                        // The buy-now flag is sent twice, once on the intent
                                                        // and once in the "EXTRA" bundle, so the receiver
                                                        // can read it from either place.
                                                        putBoolean(getString(R.string.tag_is_from_buy_now),
                                                            isFromBuyNow)
                                                    }
                                                    putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
                                                    putExtra(getString(R.string.type), "checkout_type_webview")
                                                    putExtra("EXTRA", fcBundle)
                                                }
                                                startActivity(intent)
                                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                                                // This return leaves onTaskCompleted only, so the
                                                // shipping loader and gift card updates below are
                                                // skipped once the web checkout has been started. If
                                                // building or starting the intent throws, the catch
                                                // swallows it and those updates run instead.
                                                return
                                            } catch (e: Exception) {}
                                        }
                                        binding!!.progressBar!!.visibility = View.VISIBLE
                                        binding!!.shippingRateText.visibility = View.GONE
                                        binding!!.shippingChargeText.visibility = View.GONE
                                        updateGiftCardSection(true)
                                    }
                                    // On failure the checkout still moves to the web view when
                                    // "url" is present. It sends selectedPaymentOption in a bundle
                                    // that is built but never attached; the attached bundle holds
                                    // the fixed "Other" model and no buy-now flag.
                                    override fun onTaskFailed(response: Any) {
                                        sdkUtility = SDKUtility.getInstance(applicationContext)
                                        if (sdkUtility?.getLocalDiscount() == null &&
                                            Checkout.session == null) {
                                            Checkout.reset()
                                        }
                                        updatePaymentSection()
                                        binding!!.loadingOverlay.visibility = View.GONE
                                        if (data != null && data.hasExtra("url")) {
                                            val paymentModel = selectedPaymentOption
                                            val fcBundle = Bundle().apply {
                                                putParcelable(getString(R.string.tag_payment_model), paymentModel)
                                                putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
                                            }
                                            try {
                                                val intent = Intent(applicationContext,
                                                    OnePageCheckoutActivity::class.java).apply {
                                                    putExtra("payment_amount", paymentAmount)
                                                    val integrationList = integrations
                                                    if (integrationList != null && integrationList.size > 0) {
                                                        putExtra(getString(R.string.integrations), integrationList)
                                                    }
                                                    val pm = PaymentOptionsModel().apply { name = "Other"; id = "other" }
                                                    putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
                                                    putExtra(getString(R.string.type), "checkout_type_webview")
                                                    putExtra("EXTRA", Bundle().apply {
                                                        putParcelable(getString(R.string.tag_payment_model), pm)
                                                    })
                                                }
                                                startActivity(intent)
                                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                                            } catch (e: Exception) {}
                                        }
                                    }
                                }).start()
                        } else {
                            // Order id received
                            val fcBundle = Bundle()
                            // The payment model from the result wins. selectedPaymentOption is
                            // used only when the result has none, and it may be null.
                            if (data.hasExtra(getString(R.string.tag_payment_model))) {
                                fcBundle.putParcelable(getString(R.string.tag_payment_model),
                                    data.extras!!.getParcelable<PaymentOptionsModel>(getString(R.string.tag_payment_model)))
                            } else {
                                fcBundle.putParcelable(getString(R.string.tag_payment_model), selectedPaymentOption)
                            }
                            fcBundle.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
                            // The order id goes only into the nested "EXTRA" bundle, not onto the
                            // intent itself, so OnePageCheckoutActivity must read it from there.
                            fcBundle.putString("orderId", orderId)

                            val intent = Intent(applicationContext, OnePageCheckoutActivity::class.java).apply {
                                putExtra("payment_amount", paymentAmount)
                                val integrationList = integrations
                                if (integrationList != null && integrationList.size > 0) {
                                    putExtra(getString(R.string.integrations), integrationList)
                                }
                                putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
                                putExtra(getString(R.string.type), "checkout_type_webview")
                                putExtra("EXTRA", fcBundle)
                            }
                            startActivity(intent)
                            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            binding!!.loadingOverlay.visibility = View.GONE
            ErrorReportTask(applicationContext, e,
                ApiKeys.API_KEY, ApiKeys.API_SECRET, javaClass.simpleName).execute()
        }
    }
}
