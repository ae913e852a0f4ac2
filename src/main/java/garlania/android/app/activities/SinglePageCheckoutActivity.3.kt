package garlania.android.app.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import ecommerce.privaza.shopify.cart2.ApplyCouponTask
import ecommerce.privaza.shopify.cart2.RemoveCouponTask
import ecommerce.privaza.shopify.cart2.RemoveGiftCardTask
import ecommerce.privaza.shopify.cart2.RemoveLineItemTask
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.model.ApiError
import ecommerce.privaza.shopify.model.Checkout
import java.io.Serializable
import org.json.JSONObject
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.interfaces.FeatureListener
import privaza.android.baselib.interfaces.TaskCallback
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.AppDataHandler
import garlania.android.app.R
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.utils.AppLogger
import garlania.android.app.utils.CheckoutCallback
import garlania.android.app.view.ErrorTextSpan

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

    private var sdkUtility: SDKUtility? = null
    private var couponCode: String? = null
    private var isFromBuyNow: Boolean = false
    var isRemoving: Boolean = false
    private var couponApplied: Boolean = false
    private var canCheckout: Boolean = false
    private var hasCheckout: Boolean = false
    private var isAddressSaved: Boolean = false
    private var isLoading: Boolean = false
    private var listener: CheckoutCallback? = null
    private var selectedPaymentOption: PaymentOptionsModel? = null
    private var orderDetailsItems: ArrayList<OrderDetailsItemModel>? = null
    var binding: CheckoutBinding? = null
    private var appDataHandler: AppDataHandler? = null

    companion object {
        private const val REQ_CREDIT_CARD = 301

        // Click handler of the gift coupon dialog's proceed button
        private fun applyGiftCoupon(etInput: EditText, tilInput: TextInputLayout,
                                    activity: SinglePageCheckoutActivity, progressBar: DotProgressBar,
                                    proceedTxt: TextView, view: View) {
            // Tags the log line with the activity name so events from the gift-coupon dialog can
            // be filtered.
            AppLogger.log("SinglePageCheckoutActivityshowGiftCouponDialog-tv_proceed_button")
            // Trims every character up to and including space, so control characters count too and
            // an input of only blanks is treated as empty.
            val code = etInput.text.toString().trim { it <= ' ' }
            // Validation order matters: an empty code is reported before connectivity, so no
            // request is built for blank input.
            if (code.isEmpty()) {
                tilInput.isErrorEnabled = true
                val ss = SpannableString(activity.getString(R.string.offer_empty_gift))
                ss.setSpan(ErrorTextSpan(AppConfig.fontRegular), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tilInput.error = ss
            } else if (!activity.networkUtil.isNetworkAvailable()) {
                tilInput.isErrorEnabled = true
                val ss = SpannableString(activity.getString(R.string.internet_unavailble))
                ss.setSpan(ErrorTextSpan(AppConfig.fontRegular), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tilInput.error = ss
            } else {
                // Clears any earlier error before the request so a stale message does not sit
                // beside the progress indicator.
                tilInput.isErrorEnabled = false
                tilInput.error = ""
                progressBar.visibility = View.VISIBLE
                proceedTxt.visibility = View.INVISIBLE
                // Input is locked while the request runs so the code sent cannot differ from what
                // is shown; it is unlocked only in onTaskFailed.
                etInput.isEnabled = false
                val bundle = Bundle()
                bundle.putSerializable("TAG", activity.getString(R.string.tag_apply) as Serializable)
                bundle.putString(activity.getString(R.string.tag_code), code)
                val applyCouponTask = ApplyCouponTask(-1, null, activity.applicationContext, bundle, object : TaskCallback {
                    // On success the sheet is dismissed, so the progress bar and disabled input
                    // are never restored on this path.
                    override fun onTaskCompleted(response: Any) {
                        // Shipping is refreshed before payment, and the sheet is closed only after
                        // both sections are updated.
                        activity.updateShippingSection()
                        activity.updatePaymentSection()
                        if (activity.bottomSheetDialog != null) {
                            activity.bottomSheetDialog!!.dismiss()
                        }
                    }

                    // A non-empty failure message is shown inline and keeps the sheet open for a
                    // retry; an empty one closes the sheet without an error.
                    override fun onTaskFailed(response: Any) {
                        if (!TextUtils.isEmpty(response.toString())) {
                            val message = response.toString()
                            if (!TextUtils.isEmpty(message)) {
                                val ss = SpannableString(message)
                                ss.setSpan(ErrorTextSpan(AppConfig.fontRegular), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                tilInput.error = ss
                                tilInput.isErrorEnabled = true
                            }
                        } else {
                            if (activity.bottomSheetDialog != null) {
                                activity.bottomSheetDialog!!.dismiss()
                            }
                        }
                        // Controls are restored on every failure, including when the sheet was
                        // just dismissed.
                        progressBar.visibility = View.GONE
                        proceedTxt.visibility = View.VISIBLE
                        etInput.isEnabled = true
                    }
                })
                applyCouponTask.execute()
            }
        }
    }


    /**
     * Any exception from dismiss is swallowed so a tap on an already closed dialog cannot crash
     * the activity.
     */
    private fun ignoreDialogButton(dialog: DialogInterface, id: Int) {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
        }
    }


    fun showMessage(message: String) {
        // The dialog is not cancelable, so tapping OK is the only way to close it and always runs
        // onShippingRatesConfirmed.
        AlertDialog.Builder(this).setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.Ok), DialogInterface.OnClickListener { dialog, whichButton ->
                    onShippingRatesConfirmed(dialog, whichButton)
                })
                .create().show()
    }

    private fun onShippingRatesConfirmed(dialog: DialogInterface, whichButton: Int) {
        // Requires checkoutNew and shippingRateInfo to be non-null; a null shippingEnabled or
        // shippingRates throws at the check below.
        val hasShipping = sdkUtility!!.checkoutNew!!.shippingRateInfo!!.shippingEnabled
        val shippingRates = sdkUtility!!.checkoutNew!!.shippingRateInfo!!.shippingRates
        // Checkout becomes possible only when shipping is enabled and at least one rate exists;
        // otherwise only the coupon controls are enabled.
        if (hasShipping!! && shippingRates!!.size > 0) {
            applyCheckoutDetails(getSelectedShippingRate(shippingRates))
            this@SinglePageCheckoutActivity.canCheckout = true
        } else {
            setCouponEnabled()
        }
        // Order details are redrawn on both branches so totals match the chosen rate or its
        // absence.
        displayOrderDetails()
    }

    fun loadCheckout() {
        sdkUtility = SDKUtility.getInstance(applicationContext)
        // With no checkout yet, nothing on screen is filled in here.
        if (sdkUtility!!.checkoutNew != null) {
            populateLineItems()
            displayOrderDetails()
            refreshCartSummary()
        }
    }

    private fun populateLineItems() {
        val cartItems = sdkUtility!!.checkoutNew!!.lineItems
        // Only counts above one use the plural text; both 0 and 1 use the singular string, e.g. 1
        // gives the singular and 3 the plural.
        if (cartItems.size > 1) {
            binding!!.itemCountText.text = String.format(getString(R.string.msg_items_count_normal), cartItems.size)
        } else {
            binding!!.itemCountText.text = String.format(getString(R.string.msg_item_count_normal), cartItems.size)
        }

        // With tracking on, the list is built through loadProducts using each item's sku as
        // product_id; otherwise the adapter is set directly from the line items.
        if (analyticsTracker.isTrackingEnabled()) {
            val products = ArrayList<ProductModel>()
            cartItems.forEach {
                val product = ProductModel()
                product.product_id = it.sku
                products.add(product)
            }
            if (products.size > 0) {
                loadProducts(products)
            }
        } else {
			binding!!.productRecycler.visibility = View.VISIBLE
            binding!!.productRecycler.adapter = ProductListAdapter(applicationContext, cartItems)
        }
    }

	private fun populateCartItems() {
        var orderItems = ArrayList<OrderDetailsItemModel>()
		// Buy-now mode shows the single buy-now item instead of the whole cart.
		if (isFromBuyNow) {
            orderItems.add(appDataHandler!!.getBuyNowItem())
		} else {
            orderItems = appDataHandler!!.getCartItems()!!
		}
        // The list is made visible only when there are items, but the count text is still set for
        // zero.
        if (orderItems.size > 0) {
			binding!!.productRecycler.visibility = View.VISIBLE
			binding!!.productRecycler.adapter = ShoppingCartAdapter(applicationContext, orderItems)
		}

		if (orderItems.size > 1) {
			binding!!.itemCountText.text = String.format(getString(R.string.msg_items_count_normal), orderItems.size)
		} else {
			binding!!.itemCountText.text = String.format(getString(R.string.msg_item_count_normal), orderItems.size)
		}
	}

    private fun showRemoveGiftCardWarning(enteredGiftCode: String) {
        try {
            AppLogger.log("SinglePageCheckoutActivityshowRemoveGiftCardWarningPopup")
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_gift))
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->
                        onDetailsDialogClick(this, enteredGiftCode, dialog, whichButton)
                    })
                    .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, whichButton -> ignoreDialogButton(dialog, whichButton) })
                    .show()
        } catch (e: Exception) {
        }

    }

    private fun showRemoveCouponWarning(enteredCoupon: String) {
        try {
            AppLogger.log("SinglePageCheckoutActivityshowRemoveCouponWarningPopup")
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_coupon))
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->
                        removeCouponConfirmed(this, enteredCoupon, dialog, whichButton)
                    })
                    .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, whichButton -> ignoreDialogClick(dialog, whichButton) })
                    .show()
        } catch (e: Exception) {
        }

    }

    private fun removeCoupon(couponCode: String) {
        try {
            if (sdkUtility!!.checkoutNew != null) {
                val bundle = Bundle()
                // Set before the request starts; it is cleared here only on the single-item
                // success path or on a failure with an empty message.
                this.isRemoving = true
                bundle.putSerializable("TAG", getString(R.string.remove) as Serializable)
                bundle.putString(getString(R.string.tag_code), couponCode)
                val removeCouponTask = RemoveCouponTask(-1, null, applicationContext, bundle, object : TaskCallback {
                    override fun onTaskCompleted(response: Any) {
                        // The stored code is cleared before Checkout.reset so nothing reapplies
                        // the removed coupon.
                        setCouponCode("")
                        Checkout.reset()
                        binding!!.appliedCouponLayout.visibility = View.VISIBLE
                        binding!!.couponInputLayout.visibility = View.GONE
						binding!!.discountLayout.visibility = View.GONE
						// The current rate is captured before the line-item call so
						// ShippingRateTaskCallback receives the rate chosen before removal.
						val selectedRate = sdkUtility!!.checkoutNew!!.selectedShippingRate
						if (sdkUtility!!.checkoutNew!!.isMultiItem) {
							// Reuses the coupon-removal bundle for the line-item task.
							val removeTask = RemoveLineItemTask(-1, null, applicationContext, getString(R.string.list), bundle, ShippingRateTaskCallback(selectedRate, this@SinglePageCheckoutActivity))
							removeTask.execute()
						} else {
                            updateShippingSection()
                            updatePaymentSection()
                            bottomSheetDialog?.dismiss()
                            isRemoving = false
                        }
                    }

                    override fun onTaskFailed(response: Any) {
                        // listener must be set before a removal can fail, or this throws and the
                        // exception is swallowed by the surrounding try.
                        listener!!.hideLoading()
                        if (!TextUtils.isEmpty(response.toString())) {
                            val message = response.toString()
                            if (!TextUtils.isEmpty(message)) {
                                showFailureMessage(message)
                            }
                        } else {
                            bottomSheetDialog?.dismiss()
                            isRemoving = false
                        }
                    }
                })
                removeCouponTask.execute()
            } else {
                // Without a checkout there is nothing to remove remotely, so the local state is
                // reset and the item list is rebuilt from the cart or the buy-now item.
                Checkout.reset()
                orderDetailsItems = getSelectedItems(isFromBuyNow, this)
                if (orderDetailsItems != null) {
                    if (orderDetailsItems!!.size > 0) {
                        updateOrderItems()
                    }
                }
            }
        } catch (e: Exception) {
        }

    }



    private fun openPaymentCheckout(paymentOptionsModel: PaymentOptionsModel) {
        try {
            // The buy-now flag is also stored globally so the opened container can read it.
            AppConfig.IS_FROM_BUY_NOW = this.isFromBuyNow
            analyticsTracker.track(sdkUtility!!.checkoutNew!!.checkout, paymentOptionsModel)
            AppLogger.log("SinglePageCheckoutActivitycallWebCheckOut")
            val featureJson = JSONObject()
            featureJson.put("feature_name", getString(R.string.title_checkout))
            featureJson.put("container_id", "1")
            val intent = Intent(applicationContext, MainActivityContainer::class.java)
            intent.putExtra("feature_details", featureJson.toString())
            // The amount and order id are passed as zero values; this screen does not compute
            // them.
            intent.putExtra("payment_amount", 0)
            intent.putExtra(getString(R.string.tag_payment_model), paymentOptionsModel as Parcelable)
            intent.putExtra("orderId", "0")
            intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
            // The 3-D Secure flow uses the same request code, so a result cannot tell the two
            // launches apart by code alone.
            startActivityForResult(intent, REQ_CREDIT_CARD)
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
        }

    }

    private fun open3dSecure(apiError: ApiError) {
        try {
            val featureJson = JSONObject()
            featureJson.put("feature_name", getString(R.string.title_checkout))
            featureJson.put("container_id", "1")
            val intent = Intent(applicationContext, MainActivityContainer::class.java)
            val jsonObject = JSONObject()
            // The page to load comes from the error returned by the API, nested under
            // elements_json.
            jsonObject.put("webview_url", apiError.url)
            featureJson.put("elements_json", jsonObject)
            intent.putExtra("feature_details", featureJson.toString())
            intent.putExtra("payment_amount", 0)
            // selectedPaymentOption may be null here; the nullable cast passes a null extra
            // instead of throwing.
            intent.putExtra(getString(R.string.tag_payment_model), selectedPaymentOption as Parcelable?)
            val bundle = Bundle()
            // The TYPE marker and the error itself travel in a nested bundle under "TAG".
            bundle.putString("TYPE", "3d-secure")
            bundle.putParcelable("extra_details", apiError as Parcelable)
            intent.putExtra("TAG", bundle)
            intent.putExtra("orderId", "0")
            intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
            startActivityForResult(intent, REQ_CREDIT_CARD)
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
        }
    }

    /**
     * this0 is the activity receiving the removal; the dialog and button values are not used.
     */
    private fun removeCouponConfirmed(this0: SinglePageCheckoutActivity, enteredCoupon: String, dialog: DialogInterface, whichButton: Int) {
        this0.removeCoupon(enteredCoupon)
    }

    private fun ignoreDialogClick(dialog: DialogInterface, whichButton: Int) {
        // Do nothing
    }

    private fun onDetailsDialogClick(this0: SinglePageCheckoutActivity, enteredCoupon: String, dialog: DialogInterface, whichButton: Int) {
        try {
            val bundle = Bundle()
            bundle.putSerializable("TAG", getString(R.string.remove) as Serializable)
            // The gift code is sent under the model-json key, not the code key used for coupons.
            bundle.putString(getString(R.string.tag_model_json), enteredCoupon)
            val removeCouponTask = RemoveGiftCardTask(-1, null, applicationContext, bundle, object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    updateShippingSection()
                    updatePaymentSection()
                    // The dialog is closed only after shipping and payment are refreshed.
                    dialog.dismiss()
                }

                override fun onTaskFailed(response: Any) {
                    // As with coupon removal, listener must be non-null when the request fails.
                    listener!!.hideLoading()
                    if(!TextUtils.isEmpty(response.toString())) {
						val message = response.toString()
						if (!TextUtils.isEmpty(message)) {
							showFailureMessage(message)
						}
					} else {
                        dialog.dismiss()
                    }
                }
            })
            removeCouponTask.execute()
        } catch (e: Exception) {
        }

    }
}
