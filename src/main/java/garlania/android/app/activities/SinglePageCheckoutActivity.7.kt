package garlania.android.app.activities

import android.app.AlertDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import ecommerce.privaza.shopify.cart2.PlaceOrderTask
import ecommerce.privaza.shopify.cart2.RemoveLineItemTask
import ecommerce.privaza.shopify.common.GetConfigHandler
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.common.Utility
import ecommerce.privaza.shopify.model.Checkout2.ShippingRate
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import privaza.android.baselib.utils.AlertHelper
import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.utils.AppDataHandler
import privaza.android.baselib.utils.ErrorReportTask
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.listeners.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.PaymentOptionsModel
import garlania.android.app.R
import garlania.android.app.callbacks.CheckoutCallback
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.orders.AddressListFragment
import garlania.android.app.orders.CardDetailsFragment
import garlania.android.app.orders.CreditCardFragment

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

    companion object

    var binding: CheckoutBinding? = null
    private var sdkUtility: SDKUtility? = null
    private var shippingAddress: AddressModel? = null
    private var billingAddress: AddressModel? = null
    private var selectedPaymentOption: PaymentOptionsModel? = null
    private var creditCardJson: JSONObject? = null
    private var isCreditCardSelected = false
    private var checkoutToken: String? = null
    private var checkoutReference: String? = null
    private var alertDialog: AlertDialog? = null
    private var isLoading = false
    private var isAddressSaved = false
    private var isFromBuyNow = false
    private var appDataHandler: AppDataHandler? = null
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var behaviourParams: HashMap<String, String>? = null
    private var guestEmail: String = ""
    private var appConfig: AlertHelper? = null
    private var isFirstLoad: Boolean = true
    var couponSectionEnabled: Boolean = false
    var giftCardSectionEnabled: Boolean = false
    private var couponApplied: Boolean = false
    private var canCheckout: Boolean = false
    private var currencyEnabled: Boolean = false
    private var extraFields: HashMap<String, String>? = null

    private fun getCheckoutSummaryConfig() {
        val mContext = applicationContext
        val requestParams = JSONObject()

        GetConfigHandler(mContext, "checkout_summary_page", requestParams).sendRequest().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(object : DisposableObserver<ConfigModel>() {
            override fun onNext(t: ConfigModel) {
                // Each flag is applied only when the config supplies it. A null value leaves the
                // current flag and view visibility unchanged.
                if (t.object1 != null) {
                    giftCardSectionEnabled = t.object1 as Boolean
                    if (giftCardSectionEnabled) {
                        binding!!.giftCardLayout.visibility = View.VISIBLE
                    } else {
                        binding!!.giftCardLayout.visibility = View.GONE
                        // The shared divider is hidden when either section is disabled. It is
                        // never made visible again here.
                        binding!!.discountDivider.visibility = View.GONE
                    }
                }
                if (t.object2 != null) {
                    couponSectionEnabled = t.object2 as Boolean
                    if (couponSectionEnabled) {
                        binding!!.couponLayout.visibility = View.VISIBLE
                    } else {
                        binding!!.couponLayout.visibility = View.GONE
                        binding!!.discountDivider.visibility = View.GONE
                    }
                }
            }

            // A config failure is ignored, so both sections keep their default visibility.
            override fun onError(e: Throwable) {
                // empty
            }

            override fun onComplete() {
                // empty
            }
        })
    }

    private fun placeOrder(customerId: String?, srAccessToken: String?) {
        try {

            // When the behaviour params hold the "setCheckoutBehaviourWithAddress" key, no order
            // task is sent. Checkout is enabled right away, the shipping section is hidden and
            // only the summary is refreshed.
            if (behaviourParams != null && behaviourParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                canCheckout = true
                setPlaceOrderEnabled(true)
                binding!!.shippingMethodLayout!!.visibility = View.GONE
                refreshOrderSummary()
                return
            }

            val mEmail = getString(R.string.login)
            // A non-empty guest email is used first; otherwise the login string resource is sent
            // as the email.
            val validEmail = if (!TextUtils.isEmpty(guestEmail)) {
                guestEmail
            } else {
                mEmail
            }
            binding!!.placeOrderProgress.visibility = View.VISIBLE
            binding!!.shippingMessageText.visibility = View.GONE
            binding!!.shippingDetailsLayout.visibility = View.GONE
            binding!!.shippingRatesView.visibility = View.GONE
            // Checkout stays blocked while the order task runs. A failure resets it to false
            // again, and success leaves it false here.
            canCheckout = false
            PlaceOrderTask(-1, null, this@SinglePageCheckoutActivity,
                shippingAddress, validEmail, integrations,
                extraFields, customerId, srAccessToken, object : TaskCallback {
                override fun onTaskCompleted(data: Any) {
                    updateCouponSection(false)
                }

                override fun onTaskFailed(error: Any) {
                    canCheckout = false
                    binding!!.placeOrderProgress.visibility = View.GONE
                    binding!!.shippingMethodLayout!!.visibility = View.GONE
                    if (!networkChecker.isConnected()) {
                        showErrorDialog(getString(R.string.check_internet))
                    } else {
                        if (!TextUtils.isEmpty(error.toString())) {
                            showFailureMessage(error.toString())
                        }
                        updateOffersSection(false)
                        canCheckout = false
                    }
                }
            }).start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Shows the shipping section and loads its rates when the checkout requires shipping.
    private fun setupCheckoutUi(forceApply: Boolean) {
        // The coupon is applied before the discount and shipping UI is rebuilt, but only when the
        // caller forces it.
        if (forceApply) {
            applyCoupon()
        }
        binding!!.placeOrderProgress.visibility = View.GONE
        // The discount section is shown if either the coupon or the gift card feature is enabled
        // in config.
        if (couponSectionEnabled || giftCardSectionEnabled) {
            binding!!.discountTitle.visibility = View.VISIBLE
            binding!!.discountLayout.visibility = View.VISIBLE
        } else {
            binding!!.discountTitle.visibility = View.GONE
            binding!!.discountLayout.visibility = View.GONE
        }

        // The value stored in couponApplied is whether the checkout requires shipping. Code
        // reading couponApplied later gets this shipping flag, not coupon state.
        couponApplied = sdkUtility!!.getCheckoutNew().requiresShipping

        if (couponApplied) {
            binding!!.shippingMethodLayout!!.visibility = View.VISIBLE
            binding!!.shippingProgressBar!!.visibility = View.VISIBLE
            binding!!.shippingMessageText.visibility = View.GONE
            binding!!.shippingDetailsLayout.visibility = View.GONE
            fetchShippingRates()
        } else {
            binding!!.shippingMethodLayout!!.visibility = View.GONE
            // With no shipping needed there are no rates to wait for, so checkout is allowed
            // immediately.
            canCheckout = true
            setPlaceOrderEnabled(true)
        }

        loadCheckout()
    }

    /**
     * Returns the rate to preselect, checked in order: the current shipping line, then preferred
     * titles, then the first rate.
     */
    private fun getSelectedShippingRate(list: List<ShippingRate>): ShippingRate {
        val checkoutNew = sdkUtility!!.checkoutNew

        // A rate whose handle matches the checkout's current shipping line takes precedence over
        // the saved preferences. This keeps an earlier choice across reloads.
        if (checkoutNew.shippingLine != null) {
            for (j in list.indices) {
                if (list[j].handle.equals(checkoutNew.shippingLine!!.handle, ignoreCase = true)) {
                    return list[j]
                }
            }
        }

        // Otherwise use the first default shipping title from preferences that matches
        val selectedName = appConfig!!.getPreference(applicationContext, packageName, getString(R.string.tag_default_shipping), "")
        if (!TextUtils.isEmpty(selectedName)) {
            try {
                // The preference holds comma-separated titles in priority order. The first title
                // that matches any rate, ignoring case, wins. With "Express,Standard", an Express
                // rate is picked even if Standard comes first in the list.
                val shippingRatesArray = selectedName.split(",").toTypedArray()
                for (i in shippingRatesArray.indices) {
                    val selectedShippingRate = shippingRatesArray[i]
                    for (j in list.indices) {
                        if (list[j].title.equals(selectedShippingRate, ignoreCase = true)) {
                            return list[j]
                        }
                    }
                }
            } catch (e: Exception) {
            }

        }
        // Reached when no rate matches the saved shipping line or a preferred title. An empty list
        // would throw here, so callers must check for at least one rate first.
        return list[0]
    }

    private fun fetchShippingRates(calculateOfferApply: Boolean = false) {
        if (networkChecker.isConnected()) {
            val orderDetailsFromCheckOut = sdkUtility!!.orderDetailsFromCheckOut

            RemoveLineItemTask(-1, null, applicationContext, getString(R.string.list), orderDetailsFromCheckOut,
                object : TaskCallback {
                    override fun onTaskCompleted(data: Any) {
                        var hasShippingRates = false
                        // The task's result is cast unchecked to a list of shipping rates. Any
                        // other result type throws inside the callback.
                        val list = data as List<ShippingRate>
                        if (list.isNotEmpty()) {
                            hasShippingRates = true

                            binding!!.shippingSectionLayout!!.visibility = View.VISIBLE

                            applyCheckoutDetails(getSelectedShippingRate(list), calculateOfferApply)
                        }
                        // With no rates, checkout is blocked and a message says shipping is not
                        // offered to the chosen address.
                        if (!hasShippingRates) {
                            canCheckout = false
                            binding!!.shippingProgressBar!!.visibility = View.GONE
                            binding!!.shippingMessageText.visibility = View.VISIBLE
                            binding!!.shippingRatesView.visibility = View.GONE
                            binding!!.shippingMessageText.text =
                                getString(R.string.msg_dont_offer_shipping_to_selected_address)
                        }

                    }

                    // A failure shows the same no-shipping message. The no-internet dialog is
                    // added only if connectivity is lost as well.
                    override fun onTaskFailed(error: Any) {
                        canCheckout = false
                        binding!!.shippingSectionLayout!!.visibility = View.VISIBLE
                        binding!!.shippingProgressBar!!.visibility = View.GONE
                        binding!!.shippingMessageText.visibility = View.VISIBLE
                        binding!!.shippingRatesView.visibility = View.GONE

                        binding!!.shippingMessageText.text = getString(R.string.msg_dont_offer_shipping_to_selected_address)
                        if (!networkChecker.isConnected()) {
                            showErrorDialog(getString(R.string.check_internet))
                        }
                    }
                }).start()
        } else {
            // When offline, no request is made and checkout stays blocked until the dialog's OK
            // retries.
            canCheckout = false
            showErrorDialog(getString(R.string.check_internet))
        }
    }

    fun selectAddressType(address_type: String, shouldValidate: Boolean) {
        val exit = AddressListFragment()

        val bundle = Bundle()
        if (!TextUtils.isEmpty(guestEmail)) {
            bundle.putString(
                getString(R.string.guest_email),
                guestEmail
            )
        }

        // Only the exact "billing_address" type preselects the billing address. Any other value is
        // treated as shipping.
        if (address_type == "billing_address") {
            if (billingAddress != null) {
                bundle.putParcelable(getString(R.string.selected_address), billingAddress!!)
            }
        } else {
            if (shippingAddress != null) {
                bundle.putParcelable(getString(R.string.selected_address), shippingAddress!!)
            }
        }

        // The address form asks for an email only when a real checkout token exists, it is not the
        // "required" placeholder, and no user or customer is signed in.
        if (!TextUtils.isEmpty(checkoutToken) &&
            !checkoutToken.equals(getString(R.string.required)) &&
            !Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() == null
        ) {
            bundle.putBoolean("add_email", true)
        }

        bundle.putString("source_screen", "checkout_single_page")
        bundle.putString("address_type", address_type)
        bundle.putBoolean("address_validation", shouldValidate)
        bundle.putBoolean("is_from_buy_now", isFromBuyNow)
        exit.arguments = bundle
        exit.show(supportFragmentManager, exit.tag)
    }

    fun showCreditCardPage() {
        val creditFragment = CreditCardFragment()
        val bundle = Bundle()
        bundle.putString("source_screen", "checkout_credit_card_page")
        creditFragment.arguments = bundle
        creditFragment.show(supportFragmentManager, creditFragment.tag)
    }

    fun showCardDetails(details: String) {
        val cardFragment = CardDetailsFragment()
        val bundle = Bundle()

        if (!TextUtils.isEmpty(guestEmail)) {
            bundle.putString(
                getString(R.string.guest_email),
                guestEmail
            )
        }
        bundle.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
        bundle.putBoolean("single_page_checkout", true)
        // Card data is passed only when non-empty, so the fragment can tell a new card from an
        // edit.
        if (!TextUtils.isEmpty(details))
            bundle.putString("card_data", details)
        cardFragment.arguments = bundle
        cardFragment.show(supportFragmentManager, cardFragment.tag)
    }

    private fun showErrorDialog(context: String) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_update_cart_alert))
            builder.setCancelable(false)
            builder.setMessage(context)
            // OK closes the dialog and refreshes addresses only when online. Otherwise it opens
            // another no-internet dialog, so this loop repeats until the connection returns.
            builder.setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                if (networkChecker.isConnected()) {
                    refreshAddressView()
                    dialog.dismiss()
                } else {
                    val message = getString(R.string.check_internet)
                    showErrorDialog(message)
                }
            }
            val alert11 = builder.create()
            alert11.show()
        } catch (e: Exception) {
            // Failing to show the dialog, for example while the activity is finishing, is reported
            // rather than thrown.
            ErrorReportTask(
                applicationContext,
                e,
                ApiKeys.apiKey,
                ApiKeys.apiSecret,
                javaClass.simpleName
            ).execute()
        }

    }
}
