package garlania.android.app.activities

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.Menu
import android.view.View
import com.google.gson.Gson
import com.shopify.buy3.CreditCard
import ecommerce.privaza.shopify.model.ApiError
import ecommerce.privaza.shopify.model.Checkout2
import ecommerce.privaza.shopify.cart2.ServiceTask
import ecommerce.privaza.shopify.common.SDKUtility
import ecommerce.privaza.shopify.common.Utility
import org.json.JSONObject
import privaza.android.baselib.data.AppDataHandler
import privaza.android.baselib.listener.FeatureListener
import privaza.android.baselib.listener.TaskCallback
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.ShoppingCartItem
import garlania.android.app.R
import garlania.android.app.databinding.CheckoutBinding
import garlania.android.app.helper.AppHelper
import garlania.android.app.helper.CheckoutCallback

class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

    private var extraFields: HashMap<String, String>? = null
    private var sdkUtility: SDKUtility? = null
    private var shippingAddress: AddressModel? = null
    private var billingAddress: AddressModel? = null
    private var creditCardJson: JSONObject? = null
    private var hasCardDetails = false
    private var checkoutToken: String? = null
    private var cartNote: String? = null
    private var isAddressSelected = false
    private var orderDetailsItems: ArrayList<OrderDetailsItemModel>? = null
    private var appHelper: AppHelper? = null
    private var hasCheckout = false
    var binding: CheckoutBinding? = null
    private var hideBackButton = false
    private var isLoading = false
    private var paymentAmount = 0f
    private var isFromBuyNow = false
    private var appDataHandler: AppDataHandler? = null
    private var emailId = ""
    private var isFirstLoad = true

    override fun onStart() {
        super.onStart()
        setToolbarTitle(Html.fromHtml(getString(R.string.title_checkout)))
        // Activities that must not allow going back get a hidden icon rather than a removed one,
        // so the toolbar layout keeps its space.
        if (hideBackButton) {
            try {
                toolbar.navigationIcon = null
                toolbarIcon.setImageResource(R.drawable.back_arrow)
                toolbarIcon.visibility = View.INVISIBLE
            } catch (e: Exception) {
                e.localizedMessage
            }
        }
    }

    override fun onFeatureData(feature_id: String, message: String) {
        // Card details arrive as a JSON string. Malformed JSON throws from the constructor here,
        // because nothing in this method catches it.
        if (feature_id == "credit_card_details" && !TextUtils.isEmpty(message)) {
            creditCardJson = JSONObject(message)
            hasCardDetails = true
            if (creditCardJson!!.has("number")) {
                val number = creditCardJson!!.getString("number")
                binding!!.cardNumberText.text = maskCardNumber(number)
                binding!!.cardDetailsLayout.visibility = View.VISIBLE
                binding!!.addCardLayout.visibility = View.GONE
                binding!!.cardDetailsLayout.setOnClickListener { showCardDetails(message) }
                binding!!.sameAsShippingLayout.visibility = View.VISIBLE
                binding!!.sameAsShippingLayout.setOnClickListener {
                    // This listener toggles same-as-shipping. When isFirstLoad is true it opens
                    // billing address selection. Otherwise it re-ticks the box, copies the current
                    // shipping address into billing and resets shipping to the customer's default
                    // address. That default lookup throws if no customer is signed in.
                    if (isFirstLoad) {
                        selectAddressType("billing_address", false)
                    } else {
                        isFirstLoad = true
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.selected)
                        binding!!.billingAddressLayout.visibility = View.GONE
                        billingAddress = shippingAddress
                        shippingAddress = SDKUtility.getCustomer().defaultAddress
                    }
                }
                binding!!.changeBillingAddress.setOnClickListener { selectAddressType("billing_address", false) }
            }
            // Billing defaults to shipping until a separate billing address is chosen.
            if (billingAddress == null) {
                billingAddress = shippingAddress
            }
        }
    }

    override fun onSelectionChanged(type: String, data: Any) {
        try {
            if (type == "selected_shipping_rate") {
                val mShippingRate = data as Checkout2.ShippingRate
                binding!!.paymentProgress.visibility
                fetchShippingCharge(mShippingRate)
            } else if (type == "shipping_address") {
                val tempShipping = data as AddressModel
                // An address without an id clears both shipping and billing, so billing never
                // points at an unsaved address.
                if (tempShipping.id != null) {
                    shippingAddress = tempShipping
                    billingAddress = shippingAddress
                    if (shippingAddress!!.email != null) {
                        emailId = shippingAddress!!.email
                        // Guest tracking runs only when the chosen address carries a non-empty
                        // email.
                        if (!TextUtils.isEmpty(emailId)) {
                            trackGuestLogin(emailId)
                        }
                    }
                } else {
                    shippingAddress = null
                    billingAddress = shippingAddress
                }

                refreshAddressView()
            } else if (type == "billing_address") {
                if (data != null) {
                    val tempAddress = data as AddressModel
                    billingAddress = tempAddress
                    // isFirstLoad doubles as the same-as-shipping flag: true means billing follows
                    // shipping.
                    if (!isFirstLoad) {
                        isFirstLoad = true
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.selected)
                    } else {
                        isFirstLoad = false
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.select_box)
                    }
                    // Choosing a billing address different from shipping shows the separate
                    // billing block and unticks the box. Choosing the same id collapses it back to
                    // same-as-shipping. A null shippingAddress makes this throw, and the outer
                    // catch swallows it.
                    if (!billingAddress!!.id.equals(shippingAddress!!.id)) {
                        binding!!.billingAddressLayout.visibility = View.VISIBLE
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.select_box)
                        showShippingAddress(tempAddress)
                    } else {
                        isFirstLoad = true
                        binding!!.billingAddressLayout.visibility = View.GONE
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.selected)
                    }
                } else {
                    billingAddress = null
                }
            }
        } catch (e: Exception) {
            e.localizedMessage
        }

    }

    override fun onResume() {
        super.onResume()
        // The SDK singleton is fetched again on each resume, so later calls use the
        // application-context instance.
        sdkUtility = SDKUtility.getInstance(applicationContext)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu != null && menu.findItem(R.id.action_product_grid_list_view) != null
            && menu.findItem(R.id.action_search) != null
        ) {
            menu.findItem(R.id.action_product_grid_list_view).isVisible = false
            menu.findItem(R.id.action_search).isVisible = false

            // Invalidating the menu triggers onPrepareOptionsMenu again. The repeat stops only if
            // these items are later missing.
            this.invalidateOptionsMenu()
        }
        return true
    }

    fun updateCartSummary() {
        try {
            val sdkManager = SDKUtility.getInstance(applicationContext)
            val count: Int
            if (sdkManager.checkoutNew != null) {
                val mCheckoutNew = sdkManager.checkoutNew
                count = if (isFromBuyNow) {
                    1
                } else {
                    integrations.size
                }
                // When an SDK checkout exists, its paymentDue replaces any locally computed total.
                // A non-numeric value throws, and the catch below leaves both labels unchanged.
                paymentAmount = java.lang.Float.parseFloat(mCheckoutNew.paymentDue)
            } else {
                // For buy-now checkouts the count is always 1, whatever the cart integrations list
                // holds.
                if (isFromBuyNow) {
                    appDataHandler!!.buyNowItem
                    count = 1
                } else {
                    count = integrations.size
                }
            }
            val itemCount: String
            // The plural string is used only for counts above 1. Both 0 and 1 use the singular
            // format.
            itemCount = if (count > 1) {
                val message = getString(R.string.msg_items_count_normal)
                String.format(message, count.toString())
            } else {
                val message = getString(R.string.msg_item_count_normal)
                String.format(message, count.toString())
            }
            binding!!.itemCountText.text = itemCount
            binding!!.totalPriceText.text = formatPrice(java.lang.Float.toString(paymentAmount))
        } catch (e: Exception) {

        }

    }


    fun calculateTotal() {
        var itemsInCart = ArrayList<ShoppingCartItem>()
        try {
            if (isFromBuyNow) {
                val mItem = appDataHandler!!.buyNowItem
                itemsInCart.add(mItem)
            } else {
                itemsInCart = appDataHandler!!.shoppingCartData
            }
            val utility = Utility.getInstance(applicationContext)

            // These totals are declared outside the loop and never reset per item. A later item
            // can therefore reuse an earlier item's discount or price, and hidden-price items add
            // to mOriginalPrice cumulatively.
            var mFinalPrice = 0f
            var mOriginalPrice = 0f
            var mDiscountAmount = 0f
            val cartCount = itemsInCart.size
            // The total is rebuilt from zero on every call. If the cart is empty it stays 0 and
            // the count label uses the singular form.
            paymentAmount = 0f
            if (cartCount > 0) {
                for (i in 0 until cartCount) {
                    val mShoppingCartItem = itemsInCart[i]
                    val mProduct = mShoppingCartItem.product
                    if (mProduct.product_type == null) {
                        val mVariant = utility.getVariantByVariantId(
                            itemsInCart[i].variant_id,
                            itemsInCart[i].product.variantList
                        )
                        // This price is for the whole line: 3 items at 4.50 give 13.50.
                        mFinalPrice = itemsInCart[i].quantity.toFloat() * mVariant.price

                        // The original price is used only when it is set and higher than the
                        // current price. Otherwise the current price stands in, so original minus
                        // discount never starts from a lower figure.
                        if (mVariant.original_price > 0 && mVariant.original_price > mVariant.price) {
                            mOriginalPrice = mVariant.original_price * mShoppingCartItem.quantity
                        } else {
                            mOriginalPrice = mVariant.price * mShoppingCartItem.quantity
                        }

                        val customsProperty = mShoppingCartItem.customAttributes
                        if (customsProperty != null) {
                            try {
                                if (customsProperty.containsKey("line_item_discounted_amount")) {
                                    val amount = customsProperty["line_item_discounted_amount"]
                                    if (!TextUtils.isEmpty(amount)) {
                                        val amountFloat = java.lang.Float.parseFloat(amount!!)
                                        // The discount attribute is read as a per-unit amount and
                                        // scaled by quantity. Parse failures are swallowed, which
                                        // leaves the previous discount value in place.
                                        mDiscountAmount = mShoppingCartItem.quantity.toFloat() * amountFloat
                                    }
                                }
                            } catch (e: Exception) {
                            }

                        }
                    } else {
                        // Items with a product_type are priced only from hiddenProductPrice. A
                        // null, empty or zero-quantity price adds nothing.
                        if (mProduct.hiddenProductPrice != null && mShoppingCartItem.quantity > 0) {
                            val amount = mProduct.hiddenProductPrice
                            if (!TextUtils.isEmpty(amount) && mShoppingCartItem.quantity > 0) {
                                val amountFloat = java.lang.Float.parseFloat(amount!!)
                                mOriginalPrice += amountFloat * mShoppingCartItem.quantity.toFloat()
                            }
                        }
                    }
                    // A positive discount overrides the plain price: the line adds mOriginalPrice
                    // - mDiscountAmount instead of mFinalPrice. Example: quantity 2, original
                    // price 12, discount 3 per item gives 24 - 6 = 18.
                    if (mDiscountAmount > 0) {
                        paymentAmount += mOriginalPrice - mDiscountAmount

                    } else {
                        paymentAmount += mFinalPrice
                    }
                }
            }
            val itemCount: String
            if (cartCount > 1) {
                val message = getString(R.string.msg_items_count_normal)
                itemCount = String.format(message, cartCount.toString())
            } else {
                val message = getString(R.string.msg_item_count_normal)
                itemCount = String.format(message, cartCount.toString())
            }
            binding!!.itemCountText.text = itemCount

        } catch (e: Exception) {

        }

    }

    fun refreshCartSummary() {
        try {
            val sdkManager = SDKUtility.getInstance(applicationContext)
            val count: Int
            if (sdkManager.checkoutNew != null) {
                val mCheckoutNew = sdkManager.checkoutNew
                count = if (isFromBuyNow) 1 else integrations.size
                // paymentDue must be a numeric string. If parsing fails, the swallowed exception
                // skips all label updates.
                paymentAmount = java.lang.Float.parseFloat(mCheckoutNew.paymentDue)
            } else {
                if (isFromBuyNow) {
                    appDataHandler!!.buyNowItem
                    count = 1
                } else {
                    count = integrations.size
                }
            }
            val itemCount: String
            itemCount = if (count > 1) {
                val message = getString(R.string.msg_items_count_normal)
                String.format(message, count.toString())
            } else {
                val message = getString(R.string.msg_item_count_normal)
                String.format(message, count.toString())
            }
            binding!!.itemCountText.text = itemCount
            binding!!.totalPriceText.text = formatPrice(java.lang.Float.toString(paymentAmount))
        } catch (e: Exception) {

        }

    }

    fun updateSignedInLabel() {
        try {
            if (Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                binding!!.loginLayout.visibility = View.GONE
                binding!!.signedInText.text = getString(R.string.signed_in_as) + " " + SDKUtility.getCustomer().name
                binding!!.signedInText.visibility = View.VISIBLE
            } else {
                // For a signed-out user, the guest label depends on whether checkoutToken contains
                // the localized optional or disabled text. If it contains neither, the label is
                // left unchanged.
                if (!TextUtils.isEmpty(checkoutToken) && checkoutToken!!.contains(
                        getString(R.string.optional)
                    )
                ) {
                    binding!!.loginLayout.visibility = View.VISIBLE
                    binding!!.signedInText.text =
                        getString(R.string.or) + " " + getString(R.string.title_checkout_as_guest)
                } else if (!TextUtils.isEmpty(checkoutToken) && checkoutToken!!.contains(getString(R.string.disabled))) {
                    binding!!.signedInText.text = getString(R.string.title_checkout_as_guest)
                }
                binding!!.signedInText.setOnClickListener { view -> ignoreClick(view) }
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Returns null for a null model, so callers can pass an unset address straight through.
     */
    fun toCheckoutAddress(model: AddressModel?): Checkout2.CheckoutAddress? {
        return if (model != null) {
            Checkout2.CheckoutAddress(
                model.id,
                model.address1,
                model.address2,
                model.mobile,
                model.company,
                model.first_name,
                model.last_name,
                model.pincode,
                model.country,
                model.city,
                model.state
            )
        } else null
    }


    fun submitPayment() {
        var modelJson: String? = null
        try {
            var number: String? = null
            var firstName: String? = null
            var lastName: String? = null
            var expireMonth: String? = null
            var expireYear: String? = null
            var verificationCode: String? = null

            if (creditCardJson!!.has("number")) number = creditCardJson!!.getString("number")

            if (creditCardJson!!.has("firstName")) firstName = creditCardJson!!.getString("firstName")

            if (creditCardJson!!.has("lastName")) lastName = creditCardJson!!.getString("lastName")

            if (creditCardJson!!.has("expireMonth") && creditCardJson!!.has("expireYear")) {
                expireMonth = creditCardJson!!.getString("expireMonth")
                expireYear = creditCardJson!!.getString("expireYear")
            }

            if (creditCardJson!!.has("verificationCode")) verificationCode = creditCardJson!!.getString("verificationCode")

            // Any key missing from creditCardJson leaves its field null, so the !! here throws.
            // The catch below swallows it, and modelJson stays null but is still put in the bundle
            // and submitted.
            val card = CreditCard(number!!, firstName!!, lastName!!, expireMonth!!, expireYear!!, verificationCode!!)
            val gson = Gson()
            modelJson = gson.toJson(card)
        } catch (e: Exception) {

        }

        val mDataBundle = Bundle()
        mDataBundle.putString("TAG", getString(R.string.add))
        mDataBundle.putString(getString(R.string.tag_model_json), modelJson)
        // The button is hidden and the progress indicator shown until the task reports back. Only
        // the success path restores them, while failures are handed to the response and error
        // handlers.
        isAddressSelected = true
        binding!!.paymentButton.visibility = View.INVISIBLE
        binding!!.paymentProgress.visibility = View.VISIBLE
        var mBillingAddress: Checkout2.CheckoutAddress? = SDKUtility.getInstance(applicationContext).checkoutNew.billingAddress
        // Unless isFirstLoad is false, the billing address sent is the one already on the SDK
        // checkout. The locally chosen billingAddress is sent only in the other case, and a null
        // local address also keeps the checkout's copy.
        if (!isFirstLoad) {
            if (billingAddress != null) mBillingAddress = toCheckoutAddress(billingAddress)
        }
        val mServiceCallback = object : TaskCallback {
            override fun onTaskCompleted(response: Any) {
                try {
                    isAddressSelected = false
                    binding!!.paymentButton.visibility = View.VISIBLE
                    binding!!.paymentProgress.visibility = View.INVISIBLE
                    updateTotals()
                } catch (e: Exception) {
                    isAddressSelected = false
                }

            }

            // ApiError responses take a separate handling path from every other failure payload.
            override fun onTaskFailed(response: Any) {
                if (response is ApiError) {
                    handleResponse(response)
                } else {
                    handleError(response)
                }
            }
        }

        val mTask = ServiceTask(
            -1,
            null,
            applicationContext,
            mDataBundle,
            mBillingAddress,
            mServiceCallback
        )
        mTask.execute()
    }

    companion object


}
