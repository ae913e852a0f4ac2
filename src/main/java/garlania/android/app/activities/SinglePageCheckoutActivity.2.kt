package garlania.android.app.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.buy3.base.BaseRepository
import ecommerce.plobalapps.shopify.buy3.checkout.CheckoutRepository
import ecommerce.plobalapps.shopify.buy3.model.Checkout
import ecommerce.plobalapps.shopify.buy3.product.ProductRepository
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.task.AddressTask
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject
import privaza.android.baselib.b.AppConfig
import privaza.android.baselib.b.AppDataHandler
import privaza.android.baselib.c.FeatureListener
import privaza.android.baselib.c.TaskCallback
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.PaymentOptionsModel
import garlania.android.app.R
import garlania.android.app.b.AppHelper
import garlania.android.app.b.AppLogger
import garlania.android.app.b.CheckoutCallback
import garlania.android.app.b.ImageLoader
import garlania.android.app.c.CheckoutBinding
import garlania.android.app.orders.AddressSheetFragment
import garlania.android.app.view.ErrorTextSpan

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {
    companion object

    private var checkoutParams: HashMap<String, String>? = null
    private var sdkUtility: SDKUtility? = null
    private var shippingAddress: AddressModel? = null
    private var billingAddress: AddressModel? = null
    var selectedPaymentOption: PaymentOptionsModel? = null
    private var creditCardJson: JSONObject? = null
    var hasCardDetails: Boolean = false
    private var accountRequirement: String? = null
    var couponCode: String? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var alertDialog: AlertDialog? = null
    private var isAddressSelected = false
    var isLoading: Boolean = false
    var binding: CheckoutBinding? = null
    private var hasCheckout = false
    private var canCheckout = false
    private var isFromBuyNow = false
    private var appDataHandler: AppDataHandler? = null
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var behaviourParams: HashMap<String, String>? = null
    var guestEmail: String = ""
    private var isFirstLoad = true


    private fun startCheckout() {
        if (networkUtil.isConnected()) {
            // can't checkout yet
            if (!canCheckout) {
                return
            }
            // This route sends checkout to a container screen built from behaviour settings and
            // returns, so the address and payment steps below never run when the key is present.
            if (behaviourParams != null) {
                if (behaviourParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                    try {
                        var objCheckoutBehaviour: JSONObject? = null
                        var strInput: String? = behaviourParams!!["setCheckoutBehaviourWithAddress"]
                        // The stored setting must be valid JSON text. A parse failure falls to the
                        // outer catch, which returns without starting any checkout.
                        objCheckoutBehaviour = JSONObject(strInput)
                        val helper = AppHelper.getInstance()
                        val jsonObject = helper.getAddressJson(applicationContext, shippingAddress, guestEmail)

                        // Each address field is copied into the behaviour object, replacing any
                        // behaviour key of the same name. A field that fails to copy is skipped
                        // and the rest continue.
                        val it = jsonObject.keys()
                        while (it.hasNext()) {
                            try {
                                val key = it.next()
                                objCheckoutBehaviour.put(key, jsonObject[key])
                            } catch (e: Exception) {
                            }

                        }
                        // This flag is set before the container opens, so later screens know
                        // whether the purchase came from buy-now rather than the cart.
                        AppConfig.isBuyNow = isFromBuyNow
                        analyticsTracker.trackCheckout(sdkUtility!!.checkoutNew.id, selectedPaymentOption)

                        val dataHandler = AppDataHandler.getInstance(applicationContext)
                        // Buy-now checks out one item wrapped in a single-element list. Otherwise
                        // the whole stored cart is sent.
                        val cartItemList = if (isFromBuyNow)
                            (ArrayList(listOf(dataHandler.buyNowItem)))
                        else
                            dataHandler.shoppingCartData
                        // Failures while adding screen, event or cart data are ignored, so the
                        // container still opens, possibly without the cart JSON.
                        try {
                            objCheckoutBehaviour.put("screen", "checkout")
                            objCheckoutBehaviour.put("event", "onload")
                            objCheckoutBehaviour.put("cart", helper.getCartJson(applicationContext, cartItemList, integrations))
                        } catch (e1: Exception) {
                        }

                        val map = AppHelper()
                        val featureDetails = JSONObject()
                        featureDetails.put("feature_name", getString(R.string.title_checkout))
                        featureDetails.put("container_id", "4")
                        featureDetails.put("app_details", map.getAppDetails(applicationContext))
                        val finalData = JSONObject()

                        featureDetails.put("elements_json", objCheckoutBehaviour)
                        val newIntent = Intent(applicationContext, MainActivityContainer::class.java)
                        newIntent.putExtra("feature_details", featureDetails.toString())
                        // The result comes back with request code 401.
                        startActivityForResult(newIntent, 401)
                        return
                    } catch (e: Exception) {
                        return
                    }

                }
            }

            // Without a shipping address nothing else is checked. The user is prompted and the
            // shipping address sheet opens instead.
            if (shippingAddress != null) {
                if (selectedPaymentOption != null) {
                    val paymentDue = sdkUtility!!.checkoutNew.paymentDue
                    // When nothing is due, for example a total fully covered by discounts, no
                    // payment screen opens. The branch below only reloads the checkout and
                    // refreshes the totals.
                    if (paymentDue.toDouble() > 0.0) {
                        if (selectedPaymentOption!!.id.equals(getString(R.string.credit_card), ignoreCase = true)) {
                            // Card payment needs both the flag and the card JSON. If either is
                            // missing, the card entry form opens instead of submitting.
                            if (!hasCardDetails || creditCardJson == null) {
                                showCardDetails("")
                            } else {
                                // After the first load a billing address is needed before
                                // submitting. On the first load the shipping address is enough.
                                if (!isFirstLoad && billingAddress != null) {
                                    // isAddressSelected blocks a second submit while an address
                                    // change or checkout reload is still running.
                                    if (!isAddressSelected)
                                        submitPayment()
                                } else {
                                    if (isFirstLoad && shippingAddress != null) {
                                        if (!isAddressSelected)
                                            submitPayment()
                                    }
                                }

                            }
                        } else {
                            openPaymentCheckout(selectedPaymentOption!!)
                        }
                    } else {
                        // isAddressSelected is set before the request and cleared in both
                        // callbacks, so taps during the reload do not start another one.
                        if (!isAddressSelected) {
                            isAddressSelected = true
                            // The progress dialog is built once, can't be cancelled by the user,
                            // and is reused on later calls.
                            if (alertDialog == null) {
                                alertDialog = ImageLoader.createProgressDialog(this,
                                        getString(R.string.payment_under_processing), layoutInflater)
                                alertDialog!!.setCancelable(false)
                            }
                            alertDialog!!.show()
                            val productRepository = ProductRepository.getInstance()
                            val checkoutRepository = CheckoutRepository(productRepository, SDKUtility.graphClient())
                            checkoutRepository.getCheckout(
                                    ID(sdkUtility!!.checkoutNew.id),
                                    object : BaseRepository.ResponseCallback<ConfigModel> {
                                        override fun onResponse(model: ConfigModel?) {
                                            try {
                                                // A null model or object keeps the current checkout,
                                                // and the totals are still redrawn from it.
                                                if (model != null && model.object1 != null) {
                                                    sdkUtility!!.setCheckoutNew(model.object1 as Checkout)
                                                }
                                                binding!!.payButtonLayout.visibility = View.VISIBLE
                                                binding!!.payProgressLayout.visibility = View.INVISIBLE

                                                updateTotals()
                                                isAddressSelected = false
                                            } catch (e1: Exception) {

                                            }

                                        }

                                        override fun onError(throwable: Throwable) {
                                            binding!!.payButtonLayout.visibility = View.VISIBLE
                                            binding!!.payProgressLayout.visibility = View.INVISIBLE
                                            updateTotals()
                                            isAddressSelected = false
                                        }
                                    })
                        }
                    }

                }
            } else {
                showMessage(getString(R.string.add) + " " + getString(R.string.address))
                openAddressSheet("shipping_address")

            }
        } else {
            showMessage(getString(R.string.check_internet))
        }
    }

    fun openAddressSheet(type: String) {
        // The "required" check is case-sensitive. In that mode the sheet opens only for a
        // logged-in user whose customer object is loaded; anyone else just gets a login message.
        if (!TextUtils.isEmpty(accountRequirement) && accountRequirement!!.contains(getString(R.string.required), ignoreCase = false)) {
            if (Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                val addressSheetFragment = AddressSheetFragment()
                val bundle = Bundle()
                // The guest email is passed on only when set, so the sheet can link new addresses
                // to it.
                if (!TextUtils.isEmpty(guestEmail)) {
                    bundle.putString(getString(R.string.guest_email), guestEmail)
                }
                if (!TextUtils.isEmpty(type)) {
                    bundle.putString("address_type", type)
                }
                bundle.putString("source_screen", "checkout_single_page")
                addressSheetFragment.arguments = bundle
                addressSheetFragment.showSheet(supportFragmentManager, addressSheetFragment.tag)
            } else {
                showMessage(getString(R.string.please_login_your_account))
            }
        } else {

            val addressSheetFragment = AddressSheetFragment()
            val bundle = Bundle()
            if (!TextUtils.isEmpty(guestEmail)) {
                bundle.putString(getString(R.string.guest_email), guestEmail)
            }
            // add_email is set only when an account requirement exists but is not "required" and
            // no one is logged in. The sheet then also asks for an email.
            if (!TextUtils.isEmpty(accountRequirement) && !accountRequirement!!.contains(getString(R.string.required), ignoreCase = false) && !Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() == null) {
                bundle.putBoolean("add_email", true)
            }
            // An empty type is left out of the bundle, and the sheet gets no address_type.
            if (!TextUtils.isEmpty(type)) {
                bundle.putString("address_type", type)
            }
            bundle.putString("source_screen", "checkout_single_page")
            addressSheetFragment.arguments = bundle
            addressSheetFragment.showSheet(supportFragmentManager, addressSheetFragment.tag)
        }

    }

    fun loadCustomerAddress() {
        if (!TextUtils.isEmpty(guestEmail)) {
            val model = AddressModel()
            model.setEmail(guestEmail)
            // A guest's saved addresses are looked up by email. The first one becomes the shipping
            // address, and an empty list leaves the current value as it is.
            AddressTask(-1, null, applicationContext, model, getString(R.string.list), object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    val list = response as ArrayList<*>
                    if (list.size > 0) {
                        shippingAddress = list[0] as AddressModel
                    }
                    updateOrderSummary()
                }

                // On failure the shipping address is unchanged and the order summary is not
                // refreshed.
                override fun onTaskFailed(response: Any) {

                }
            }).start()
        } else {

            // Signed-in customers use their default address. The view is redrawn even when no one
            // is logged in.
            if (SDKUtility.getCustomer() != null) {
                if (Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                    val customer = SDKUtility.getCustomer()
                    shippingAddress = customer.defaultAddress
                }
                refreshAddressView()

            } else {
                refreshAddressView()
                // With no customer loaded, no address lookup runs, so the progress overlay is
                // hidden here.
                val progress = binding!!.progressLayout
                progress!!.visibility = View.GONE

            }

        }
    }

    private fun showApplyCouponDialog() {
        AppLogger.log("SinglePageCheckoutActivityshowApplyCouponDialog")
        bottomSheetDialog = BottomSheetDialog(this)
        val window = bottomSheetDialog!!.window!!
        window.setWindowAnimations(R.style.bottom_dialog_animation)
        val view = layoutInflater.inflate(R.layout.dialog_offers_new, null)
        bottomSheetDialog!!.setContentView(view)

        val progressbarView = view!!.findViewById<View>(R.id.dialog_progressbar_view) as RelativeLayout
        val progressBar = view.findViewById<View>(R.id.progressbar) as DotProgressBar
        val offer_textView = view.findViewById<View>(R.id.offers_new_title_textView) as TextView
        offer_textView.text = getString(R.string.offer_title_coupon)


        val editTxtOffer = view.findViewById<View>(R.id.editTxt_offer) as EditText

        // An already applied code is filled in, with the cursor placed at its end for editing.
        if (!TextUtils.isEmpty(couponCode)) {
            editTxtOffer.setText(couponCode)
            editTxtOffer.setSelection(editTxtOffer.text.length)
        }
        val offerTextInputLayout = view.findViewById<View>(R.id.offer_TextInputLayout) as TextInputLayout
        offerTextInputLayout.hint = getString(R.string.offer_hint_coupon)
        offerTextInputLayout.hint = getString(R.string.offer_hint_coupon)
        val tvProceedButton = view.findViewById<View>(R.id.btn_offer) as TextView
        tvProceedButton.text = getString(R.string.shopping_cart_coupon_code_apply_coupon)
        tvProceedButton.isAllCaps = true

        tvProceedButton.setOnClickListener {
            try {
                AppLogger.log("SinglePageCheckoutActivityshowApplyCouponDialog-tv_proceed_button")

                // Surrounding spaces are trimmed before validation, so a code of only spaces is
                // treated as empty.
                val code = editTxtOffer.text.toString().trim()
                // The empty-code check runs before the network check, so an empty entry shows its
                // own error even when offline.
                if (code.isEmpty()) {
                    offerTextInputLayout.isErrorEnabled = true
                    val ss1 = SpannableString(getString(R.string.offer_empty_coupon))
                    ss1.setSpan(ErrorTextSpan(AppConfig.errorColor), 0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    offerTextInputLayout.error = ss1
                } else if (!networkUtil.isConnected()) {
                    offerTextInputLayout.isErrorEnabled = true
                    val ss1 = SpannableString(getString(R.string.internet_unavailble))
                    ss1.setSpan(ErrorTextSpan(AppConfig.errorColor), 0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    offerTextInputLayout.error = ss1
                } else {
                    // The error text and error state are cleared before the request starts, so an
                    // earlier message does not stay visible while it runs.
                    offerTextInputLayout.error = ""
                    offerTextInputLayout.isErrorEnabled = false
                    // Input and the apply button are locked during the request. The views are
                    // passed to applyCoupon, which must restore them when it finishes.
                    progressBar.visibility = View.VISIBLE
                    tvProceedButton.visibility = View.INVISIBLE
                    editTxtOffer.isEnabled = false

                    applyCoupon(code, offerTextInputLayout, progressbarView, tvProceedButton, editTxtOffer, progressBar)

                }

            } catch (e: Exception) {


            }

        }
        bottomSheetDialog!!.show()

    }

    private fun showGiftCouponDialog() {
        AppLogger.log("SinglePageCheckoutActivityshowGiftCouponDialog")
        // Each call creates a new sheet and replaces the stored reference, so only the latest
        // sheet is reachable through bottomSheetDialog.
        bottomSheetDialog = BottomSheetDialog(this)
        val window = bottomSheetDialog!!.window!!
        window.setWindowAnimations(R.style.bottom_dialog_animation)
        // Views are looked up through the dialog after setContentView. A missing id gives null,
        // and the !! uses on them throw.
        bottomSheetDialog!!.setContentView(R.layout.dialog_offers_new)
        val progressbarView = bottomSheetDialog!!.findViewById<RelativeLayout>(R.id.dialog_progressbar_view)
        val progressBar = bottomSheetDialog!!.findViewById<DotProgressBar>(R.id.progressbar)
        val title = bottomSheetDialog!!.findViewById<TextView>(R.id.offers_new_title_textView)
        title!!.text = getString(R.string.msg_offer_title_gift)

        val editTxtOffer = bottomSheetDialog!!.findViewById<EditText>(R.id.editTxt_offer)

        val offerTextInputLayout = bottomSheetDialog!!.findViewById<TextInputLayout>(R.id.offer_TextInputLayout)
        offerTextInputLayout!!.hint = getString(R.string.add_gift_card_code)

        val tvProceedButton = bottomSheetDialog!!.findViewById<TextView>(R.id.btn_offer)
        tvProceedButton!!.text = getString(R.string.offer_button_gift)

        val activity = this
        // Validation and the request are left to applyGiftCoupon, which gets the views and the
        // clicked view to update.
        tvProceedButton.setOnClickListener {
            applyGiftCoupon(
                editTxtOffer, offerTextInputLayout, activity, progressBar, tvProceedButton, it
            )
        }
        bottomSheetDialog!!.show()

    }

}
