package garlania.android.app.activities

import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import ecommerce.plobalapps.shopify.api.model.Cart
import ecommerce.plobalapps.shopify.model.Checkout2
import ecommerce.plobalapps.shopify.model.OrderLineItem
import ecommerce.plobalapps.shopify.model.Session
import ecommerce.plobalapps.shopify.cart2.ApplyCouponTask
import ecommerce.plobalapps.shopify.cart2.RemoveLineItemTask
import ecommerce.plobalapps.shopify.common.SDKUtility
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.listeners.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.utils.AlertHelper
import privaza.android.baselib.utils.AppConfig
import garlania.android.app.R
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.listeners.CheckoutCallback
import garlania.android.app.view.ErrorTextSpan
import org.json.JSONArray
import org.json.JSONObject

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {
    private var binding: CheckoutBinding? = null
    private var sdkUtility: SDKUtility? = null
    private var layoutInflater: LayoutInflater? = null
    private var couponApplied = false
    private var isLoading = false

    private var checkoutToken: String? = null
    private var hasCheckout = false
    private var extraFields: HashMap<String, String>? = null
    private var integrations: ArrayList<IntegrationsModel>? = null
    private var appConfig: AlertHelper? = null
    private var listener: CheckoutCallback? = null
    private var canCheckout = false
    private var paymentAmount = 0f
    private var isAddressSaved = false
    private var currencyEnabled = false
    private var shippingAddress: AddressModel? = null

    private fun refreshAddressView() {
        if (shippingAddress != null) {
            analyticsHelper.sendSelectAddressAnalytics(
                applicationContext,
                shippingAddress,
                paymentAmount,
            )

            // The billing section is filled from the shipping address before currency and checkout
            // are resolved.
            showBillingAddress(shippingAddress!!)

            //country list map
            val country_list_map_string = sharedPreferences.getString(
                getString(R.string.tag_shopify_country_list),
                null,
            )
            currencyEnabled = sharedPreferences.getBoolean(
                getString(R.string.tag_shopify_currency),
                false,
            )
            // Each map value is read as a JSONArray; a value of another type throws
            // ClassCastException, and a missing index throws JSONException.
            if (currencyEnabled && country_list_map_string != null) {
                val country_list_map = JSONObject(country_list_map_string)
                val iter = country_list_map.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    val value = country_list_map.get(key) as JSONArray
                    if (key == shippingAddress!!.country) {
                        AppConfig.instance.shippingCurrency = Html.fromHtml(
                            analyticsTracker.toHtmlText(
                                value.getString(
                                    3,
                                ),
                            ),
                        ).toString()
                        AppConfig.instance.shippingCountryCode = value.getString(0)
                        AppConfig.instance.shippingCurrencyCode = value.getString(2)
                        AppConfig.instance.shippingCurrencyDecimal = value.getString(4)

                        // isLoading doubles as a "matched the shipping country" flag here; the
                        // store-currency fallback below runs only when it is still false.
                        isLoading = true
                        break
                    }
                }
                // no entry for the shipping country: fall back to the entry with the store currency
                if (!isLoading) {
                    val iter1 = country_list_map.keys()
                    while (iter1.hasNext()) {
                        val key = iter1.next()
                        val value = country_list_map.get(key) as JSONArray

                        if (value.getString(2)
                                .equals(
                                    AppConfig.instance.currency,
                                    ignoreCase = true,
                                )
                        ) {
                            AppConfig.instance.shippingCurrency = Html.fromHtml(
                                analyticsTracker.toHtmlText(
                                    value.getString(
                                        3,
                                    ),
                                ),
                            ).toString()
                            // The fallback entry is not tied to the shipping country, so the
                            // country code is set to "invalid" instead of being copied from the
                            // entry.
                            AppConfig.instance.shippingCountryCode = "invalid"
                            AppConfig.instance.shippingCurrencyCode = value.getString(2)
                            AppConfig.instance.shippingCurrencyDecimal = value.getString(4)
                            break
                        }
                    }
                }
            }
            // With no stored checkout a new one is created; otherwise it is compared with the
            // current cart, address, attributes and note.
            if (sdkUtility?.getCheckoutNew() == null) {
                placeOrder("", "")
            } else {
                updateCheckout()
            }

            // The content views are shown right after the checkout request starts, without waiting
            // for it to finish.
            binding!!.loadingView.visibility = View.GONE
            binding!!.checkoutContent.visibility = View.VISIBLE
            binding!!.addressText.visibility = View.VISIBLE
            binding!!.addressContainer.visibility = View.VISIBLE
            binding!!.emptyAddressView.visibility = View.GONE
            binding!!.checkoutContent.visibility = View.VISIBLE
        } else {
            // Without a shipping address, ordering is disabled and every section that depends on
            // the address is hidden.
            binding!!.placeholderView.visibility = View.GONE
            setPlaceOrderEnabled(false)
            binding!!.offersSection.visibility = View.GONE
            binding!!.checkoutContent.visibility = View.GONE
            binding!!.giftCardSection.visibility = View.GONE
            binding!!.addressContainer.visibility = View.GONE
            binding!!.addressText.text = getString(R.string.no_address_added)
            binding!!.emptyAddressView.visibility = View.VISIBLE
            binding!!.billingSection.visibility = View.GONE
            binding!!.addressText.text = getString(R.string.no_address_added)
            // With no address to pick a currency from, the shipping currency falls back to the
            // store's currency format.
            if (currencyEnabled) {
                AppConfig.instance.shippingCurrency =
                    AppConfig.instance.currency_format
            }
        }
    }

    private fun updateCheckout() {
        val cartItemChanged = hasCartChanged()
        val addressModifiedCheckout = hasAddressChanged(
            sdkUtility?.getCheckoutNew()
                ?.shippingAddress,
            shippingAddress,
        )
        val customAttrChanged = hasDifferentValues(
            sdkUtility?.getCheckoutNew()
                ?.customAttributes,
            extraFields,
        )
        val noteChanged = hasNoteChanged()

        // When currencies are enabled, a checkout created under a different selected currency is
        // discarded and rebuilt, whatever else has changed.
        if (currencyEnabled) {
            val selected_currency = sharedPreferences.getString(
                getString(R.string.tag_earlier_selected_currency),
                "",
            )
            if (!selected_currency.equals(
                    AppConfig.instance.selectedCurrency.currency_code,
                    ignoreCase = true,
                )
            ) {
                // Clearing the stored checkout first makes the next updateCheckout take the create
                // path in refreshAddressView.
                sdkUtility?.setCheckoutNew(null)
                placeOrder("", "")
                return
            }
        }

        // Any two of cart, address and custom attributes changing together, or the note changing
        // along with any of them, drops the stored checkout and creates a new one instead of
        // updating it.
        if (cartItemChanged && addressModifiedCheckout) {
            sdkUtility?.setCheckoutNew(null)
            placeOrder("", "")
        } else if (customAttrChanged && addressModifiedCheckout) {
            sdkUtility?.setCheckoutNew(null)
            placeOrder("", "")
        } else if (cartItemChanged && customAttrChanged) {
            sdkUtility?.setCheckoutNew(null)
            placeOrder("", "")
        } else if (noteChanged && (cartItemChanged || customAttrChanged || addressModifiedCheckout)) {
            sdkUtility?.setCheckoutNew(null)
            placeOrder("", "")
        } else if (cartItemChanged || addressModifiedCheckout) {
            val cartChange = if (cartItemChanged) "Y" else "N"
            sdkUtility?.getCheckoutNew()?.let {
                placeOrder(
                    it.id,
                    cartChange,
                )
            }
        } else if (customAttrChanged && noteChanged) sdkUtility?.getCheckoutNew()
            ?.let { placeOrder(it.id, "ON") }
        else if (customAttrChanged) sdkUtility?.getCheckoutNew()
            ?.let { placeOrder(it.id, "orderCustom") }
        else if (noteChanged) sdkUtility?.getCheckoutNew()?.let { placeOrder(it.id, "note") }
        else setupCheckoutUi(true)
    }

    /**
     * The last non-empty "note" integration wins. Two missing notes count as unchanged, but an
     * empty checkout note against a missing one counts as changed.
     */
    private fun hasNoteChanged(): Boolean {
        var oldNote: String? = null
        for (integrationsModel in integrations.orEmpty()) {
            if (TextUtils.equals(integrationsModel.type, "note") && integrationsModel.value.length > 0) {
                oldNote = integrationsModel.value
            }
        }
        val modifiedNote: String? = sdkUtility?.getCheckoutNew()?.note
        return oldNote != modifiedNote
    }

    /**
     * A blank session id while a local discount is set means the coupon was cleared, so it is
     * removed instead of submitted.
     */
    private fun applyCoupon() {
        val couponCode = if (Cart.session != null) Cart.session.id else ""
        if (couponCode.isNullOrBlank() && sdkUtility!!.localDiscount != null) {
            removeCoupon(couponCode)
        } else {
            submitCoupon(couponCode, null, null, null, null, null)
        }
    }

    private fun submitCoupon(
        code: String,
        input_layout_coupon: TextInputLayout?,
        progress_bar: RelativeLayout?,
        coupon_status: TextView?,
        edit_coupon: EditText?,
        dotProgressBar: DotProgressBar?,
    ) {
        val bundle = Bundle()
        bundle.putSerializable("TAG", getString(R.string.tag_apply))
        bundle.putString(getString(R.string.tag_code), code)
        val applyCoupon = ApplyCouponTask(
            -1,
            null,
            applicationContext,
            bundle,
            object : TaskCallback {
                // When the checkout requires shipping, the shipping rates are reloaded after
                // applying the coupon, and the UI is updated by ShippingRatesCallback; otherwise
                // the sections are refreshed here directly.
                override fun onTaskCompleted(response: Any) {
                    val checkoutNew = sdkUtility!!.checkoutNew
                    val shippingRate = checkoutNew.shippingRate
                    if (checkoutNew.requiresShipping) {
                        val removeLineItemTask = RemoveLineItemTask(
                            -1,
                            null,
                            applicationContext,
                            getString(R.string.list),
                            bundle,
                            ShippingRatesCallback(
                                dotProgressBar,
                                coupon_status,
                                shippingRate,
                                this@SinglePageCheckoutActivity,
                            ),
                        )
                        removeLineItemTask.execute()
                    } else {
                        updateShippingSection()
                        updatePaymentSection()

                        bottomSheetDialog?.dismiss()
                    }
                }

                // A non-empty failure message is shown as a styled error on the coupon field when
                // one was given; an empty message just closes the bottom sheet.
                override fun onTaskFailed(response: Any) {
                    var errorMessage: CharSequence? = null
                    if (!TextUtils.isEmpty(response.toString())) {
                        errorMessage = response.toString()
                        if (!TextUtils.isEmpty(errorMessage)) {
                            val span = SpannableString(errorMessage)
                            span.setSpan(
                                ErrorTextSpan(
                                    AppConfig.context,
                                ),
                                0,
                                span.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                            )
                            if (input_layout_coupon != null) input_layout_coupon.error = span
                            if (input_layout_coupon != null) input_layout_coupon.isErrorEnabled =
                                true
                        }
                    } else {
                        val bottomSheetDialog =
                            this@SinglePageCheckoutActivity.bottomSheetDialog
                        bottomSheetDialog?.dismiss()
                    }
                    // Progress and input controls are restored on every failure path so the user
                    // can retry.
                    dotProgressBar?.visibility = View.GONE
                    coupon_status?.visibility = View.VISIBLE
                    edit_coupon?.isEnabled = true
                }
            },
        )
        applyCoupon.execute()
    }

    private fun updateDiscountView() {
        val checkoutNew = sdkUtility!!.checkoutNew
        val shippingRate = checkoutNew.shippingRate
        val discountAllocations = checkoutNew.discountAllocations
        // Only the first discount allocation counts. The shown figure is the shipping price minus
        // that amount; for example, 5.00 minus 7.50 gives -2.50, which shows as free.
        if (discountAllocations != null && discountAllocations.size > 0) {
            val sub_total_val =
                shippingRate!!.price.toFloat() - discountAllocations[0].amount.toFloat()
            if (sub_total_val <= 0) {
                binding!!.discountText.setTextColor(
                    ContextCompat.getColor(
                        applicationContext,
                        R.color.green,
                    ),
                )
                binding!!.discountText.text = getString(R.string.label_free)
            } else {
                binding!!.discountText.text = analyticsTracker.formatPrice(sub_total_val.toString())
            }
            // The local discount is replaced by a non-dirty session carrying the allocated amount
            // and the same id, marking it as in sync with the checkout.
            if (sdkUtility!!.localDiscount != null) {
                val session = Session(
                    discountAllocations[0].amount,
                    true,
                    sdkUtility!!.localDiscount.id,
                )
                session.isDirty = false
                sdkUtility?.setLocalDiscount(session)
            }
        } else {
            binding!!.discountText.setTextColor(
                ContextCompat.getColor(
                    applicationContext,
                    R.color.black,
                ),
            )
            binding!!.discountText.text = analyticsTracker.formatPrice(shippingRate!!.price.toString())
        }
    }

    /**
     * Values are compared as sets, so keys and duplicate values are ignored: {a=1, b=1} equals
     * {c=1}. A null old map counts as unchanged, and so does an empty modified map against a null
     * old one.
     */
    private fun hasDifferentValues(
        modifiedCustomAttr: HashMap<String, String>?,
        oldCustomAttr: HashMap<String, String>?,
    ): Boolean {
        if (modifiedCustomAttr != null && modifiedCustomAttr.isEmpty() && oldCustomAttr == null) {
            return false
        }
        // A null modified map with a non-null old map throws NullPointerException.
        return oldCustomAttr != null && HashSet(modifiedCustomAttr!!.values) != HashSet(
            oldCustomAttr.values,
        )
    }

    /**
     * Any exception, including a null checkout or line item list, is treated as a changed cart, so
     * a new checkout is forced.
     */
    private fun hasCartChanged(): Boolean {
        var changed = false
        val shopifyLineItem: List<OrderLineItem>? = sdkUtility?.checkoutNew?.lineItems
        val appline = SDKUtility.CartLineItemList

        try {
            // A different number of line items is a change without comparing the items themselves.
            if (shopifyLineItem!!.size != appline.size) {
                changed = true
            } else {
                // every cart line item has to be matched by a checkout line item
                for (lineItemSHopify in appline) {
                    var found = false
                    for (lineItemApp in shopifyLineItem) {
                        if (lineItemSHopify.variantId == lineItemApp.variantId) {
                            if (lineItemSHopify.quantity != lineItemApp.quantity) {
                                found = false
                                continue
                            }
                        } else if (HashSet(lineItemSHopify.customAttributes.values) ==
                            HashSet(lineItemSHopify.customAttributes.values)
                        ) {
                            continue
                        }
                        found = true
                    }
                    // Returns at the first cart line that found no match, skipping the remaining
                    // lines.
                    if (!found) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            changed = true
        }
        return changed
    }

    /**
     * Compares field by field with case-sensitive equals. Both sides null counts as equal for a
     * field, while null against an empty string counts as a change.
     */
    private fun hasAddressChanged(
        shopifyAddress: Checkout2.CheckoutAddress?,
        appAddress: AddressModel?,
    ): Boolean {
        return !shopifyAddress?.address1.equals(appAddress?.address1) ||
            !shopifyAddress?.address2.equals(appAddress?.address2) ||
            !shopifyAddress?.mobile.equals(appAddress?.mobile) ||
            !shopifyAddress?.pincode.equals(appAddress?.pincode) ||
            !shopifyAddress?.country.equals(appAddress?.country) ||
            !shopifyAddress?.state.equals(appAddress?.state) ||
            !shopifyAddress?.city.equals(appAddress?.city)
    }

    /**
     * The disabled button stays visible but is dimmed to 70% opacity.
     */
    private fun setPlaceOrderEnabled(isEnabled: Boolean) {
        binding!!.placeOrderButton.isEnabled = isEnabled
        if (isEnabled) binding!!.placeOrderButton.alpha = 1f
        else binding!!.placeOrderButton.alpha = 0.7f
    }

    companion object
}
