package garlania.android.app.activities

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.shopify.buy3.CreditCard
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.buy3.base.BaseRepository
import ecommerce.plobalapps.shopify.buy3.checkout.CheckoutRepository
import ecommerce.plobalapps.shopify.buy3.product.ProductRepository
import ecommerce.plobalapps.shopify.cart2.ApplyCouponTask
import ecommerce.plobalapps.shopify.cart2.CartTask
import ecommerce.plobalapps.shopify.cart2.CreditCardPaymentTask
import ecommerce.plobalapps.shopify.cart2.PlaceOrderTask
import ecommerce.plobalapps.shopify.cart2.RemoveCouponTask
import ecommerce.plobalapps.shopify.cart2.RemoveGiftCardTask
import ecommerce.plobalapps.shopify.cart2.RemoveLineItemTask
import ecommerce.plobalapps.shopify.cart2.ServiceTask
import ecommerce.plobalapps.shopify.common.GetConfigHandler
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import ecommerce.plobalapps.shopify.model.ApiError
import ecommerce.plobalapps.shopify.model.Checkout
import ecommerce.plobalapps.shopify.model.Checkout2
import ecommerce.plobalapps.shopify.model.Checkout2.ShippingRate
import ecommerce.plobalapps.shopify.model.OrderLineItem
import ecommerce.plobalapps.shopify.model.Session
import ecommerce.plobalapps.shopify.task.AddressTask
import garlania.android.app.AppIds
import garlania.android.app.MainMenuContainerActivity
import garlania.android.app.R
import garlania.android.app.databinding.ActivitySinglePageBinding
import garlania.android.app.orders.AddressListFragment
import garlania.android.app.orders.AddressSheetFragment
import garlania.android.app.orders.CardDetailsFragment
import garlania.android.app.orders.CreditCardFragment
import garlania.android.app.utils.ActionUtils
import garlania.android.app.utils.AppHelper
import garlania.android.app.utils.AppLogger
import garlania.android.app.utils.CheckoutCallback
import garlania.android.app.view.ErrorTextSpan
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONObject
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.customView.FlowLayout
import privaza.android.baselib.listeners.FeatureListener
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import privaza.android.baselib.utils.AlertHelper
import privaza.android.baselib.utils.AnalyticsTracker
import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.AppDataHandler
import privaza.android.baselib.utils.ErrorReportTask
import java.math.BigDecimal
import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import kotlin.math.roundToInt

// Single-page checkout screen. Its two RecyclerView adapters, with their view holders,
// bind cart and product rows.
class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

  /**
   * Order attributes from the "order_attributes" extra; null when that extra is absent.
   * PlaceOrderTask receives them, and updateCheckout compares them with the checkout's custom
   * attributes to decide whether the checkout is rebuilt or updated.
   */
  private var extraFields: HashMap<String, String>? = null
  /**
   * Fetched through SDKUtility.getInstance in onCreate, onResume and loadCheckout. Its checkoutNew
   * is the remote checkout that every section reads.
   */
  private var sdkUtility: SDKUtility? = null
  private var alertHelper: AlertHelper? = null
  /**
   * Copied from the checkout in setupCheckoutUi. When true, the shipping method section shows and
   * rates are fetched; when false, checkout is enabled at once.
   */
  private var requiresShipping: Boolean = false
  /**
   * Starts as this activity, so the hideLoading calls in the coupon and gift card removal failure
   * paths hide this screen's progressLayout.
   */
  private var listener: CheckoutCallback? = this
  /**
   * The address the checkout ships to. While it is null, startCheckout asks for one and opens the
   * address sheet, the payment row refuses to open, and refreshAddressView hides the checkout
   * content.
   */
  private var shippingAddress: AddressModel? = null
  /**
   * Set to the shipping address when an address is picked or card details arrive, so it differs
   * only after a separate billing address is chosen. submitPayment sends it only while isFirstLoad
   * is false.
   */
  private var billingAddress: AddressModel? = null
  private var selectedPaymentOption: PaymentOptionsModel? = null
  /**
   * Card fields sent in through onFeatureData. submitPayment reads the keys number, firstName,
   * lastName, expireMonth, expireYear and verificationCode from it.
   */
  private var creditCardJson: JSONObject? = null
  /**
   * True when the chosen payment option's id equals the credit card string; it decides whether the
   * card block in the layout is visible.
   */
  private var isCreditCardSelected: Boolean = false
  /**
   * Set once card data arrives. While this is false or creditCardJson is null, startCheckout opens
   * the card sheet instead of paying.
   */
  private var hasCardDetails: Boolean = false
  /**
   * Login policy from the launch extras. It is compared with the required, optional and disabled
   * strings to decide which login and guest controls show.
   */
  private var customerAccounts: String? = null
  /**
   * The coupon as displayed, with the stored mobile discount tag removed. An empty value means no
   * coupon, and only then does tapping the coupon row open the apply dialog.
   */
  private var couponCode: String? = null
  /**
   * The most recent coupon or gift card sheet. Each open replaces it, and a success or an empty
   * failure message dismisses whichever sheet is current. It is internal so the companion's gift
   * card helper can reach it.
   */
  internal var bottomSheetDialog: BottomSheetDialog? = null
  /**
   * Loader shown while a free order is completed. It is built on first use, is not cancelable, and
   * is reused for later attempts.
   */
  private var alertDialog: AlertDialog? = null
  /**
   * Raised while a card payment or a free completion request is in flight, and cleared by every
   * result path. startCheckout does not submit again while it is true, so repeated taps send only
   * one request.
   */
  private var isAddressSelected: Boolean = false
  /**
   * Local summary rows built from the stored cart by buildOrderSummaryItems; null when building
   * failed.
   */
  private var orderDetailsItems: ArrayList<OrderDetailsItemModel>? = null
  private var appHelper: AppHelper? = null
  /**
   * True while a coupon removal runs. It also backs isOffersApplied, and while it is true, tapping
   * the coupon row opens nothing.
   */
  private var isRemoving: Boolean = false
  /**
   * Set when refreshAddressView finds a currency entry for the shipping country, which makes it
   * skip the store-currency fallback. The card payment results set it back to false.
   */
  private var isLoading: Boolean = false
  /**
   * Read from preferences in refreshAddressView. When true, the shipping currency follows the
   * address country, and a change of selected currency makes updateCheckout rebuild the checkout.
   */
  private var currencyEnabled: Boolean = false
  public var binding: ActivitySinglePageBinding? = null
    private set
  /**
   * Gate for startCheckout. placeOrder and failed rate loading set it false; applying a rate, a
   * checkout that needs no shipping, or a checkout behaviour hook sets it true.
   */
  private var canCheckout: Boolean = false
  /**
   * The amount shown as the total and passed on as the payment_amount extra. calculateTotal,
   * refreshOrderSummary and updateCartSummary each overwrite it, so it holds whatever the last of
   * them computed.
   */
  private var paymentAmount: Float = 0F
  /**
   * Read from the is_guest_login extra; false when that extra is absent.
   */
  private var isGuestLogin: Boolean = false
  /**
   * True when a single item was bought directly. Every cart read then uses the one stored cart
   * item instead of the cart list.
   */
  private var isFromBuyNow: Boolean = false
  private var appDataHandler: AppDataHandler? = null
  private var integrations: ArrayList<IntegrationsModel>? = null
  /**
   * The "hooks" extra. Its setCheckoutBehaviourWithAddress entry, a JSON string, makes placeOrder
   * skip the remote checkout and makes startCheckout hand the address and cart to a container
   * screen instead.
   */
  private var behaviourParams: HashMap<String, String>? = null
  /**
   * E-mail of a guest buyer; empty for a signed-in customer. A non-empty value makes
   * loadCustomerAddress look addresses up by e-mail, and it is passed to every address and card
   * sheet.
   */
  private var guestEmail: String = ""
  /**
   * True while billing follows the shipping address, with the same-as-shipping box ticked; false
   * after a separate billing address is selected.
   */
  private var isFirstLoad: Boolean = true
  /**
   * Request code for the e-mail screen. A result under it sets guestEmail and the signed-in label.
   */
  private val emailRequestCode: Int = 203
  /**
   * Both section flags start on and are overwritten by the checkout_summary_page config.
   * setupCheckoutUi hides the discount block only when both are off.
   */
  private var couponSectionEnabled: Boolean = true
  private var giftCardSectionEnabled: Boolean = true
  /**
   * Public accessor over couponSectionEnabled, so the flag can be read or set from outside this
   * class.
   */
  public var isCouponSectionEnabled: Boolean
    get() = couponSectionEnabled
    set(value) { couponSectionEnabled = value }

  public var isGiftCardSectionEnabled: Boolean
    get() = giftCardSectionEnabled
    set(value) { giftCardSectionEnabled = value }

  /**
   * Reads and writes isRemoving rather than a separate flag, so setting it from outside also
   * blocks the coupon dialog.
   */
  public var isOffersApplied: Boolean
    get() = isRemoving
    set(value) { isRemoving = value }

  /**
   * Reads the launch extras first, because the login layout, the card block and the buy-now cart
   * reads below depend on them. It then wires the click handlers, draws the local summary, and
   * starts the config request and the address load that lead to the remote checkout.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The binding is stored in the field before anything else, since every later view access goes
    // through binding!!.
    this.binding = DataBindingUtil.setContentView<ActivitySinglePageBinding>(this, R.layout.activity_single_page)
    val context: Context = this
    this.appDataHandler = AppDataHandler.getInstance(context)
    val intentData = getIntent()
    intentData?.let {
      // Absent extras fall back to false and 0.
      this.isFromBuyNow = it.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false)
      this.paymentAmount = it.getFloatExtra("payment_amount", 0F)
      val extras = it.getExtras()
      extras?.let {
        this.isGuestLogin = it.getBoolean(getString(R.string.is_guest_login), false)
        // Defaults to an empty string, so guestEmail is never null.
        this.guestEmail = it.getString(getString(R.string.guest_email), "")
      }

      // The hooks extra is read as a serializable string map and becomes behaviourParams; without
      // the extra, behaviourParams stays null.
      if (it.hasExtra("hooks")) {
        this.behaviourParams = it.getSerializableExtra("hooks") as HashMap<String, String>
      }
      if (it.hasExtra("order_attributes")) {
        this.extraFields = it.getSerializableExtra("order_attributes") as HashMap<String, String>
      }
      if (it.hasExtra(getString(R.string.integrations))) {
        this.integrations = it.getSerializableExtra(getString(R.string.integrations)) as ArrayList<IntegrationsModel>
      }
      if (it.hasExtra(getString(R.string.is_user_loged_in))) {
        this.customerAccounts = it.getStringExtra(getString(R.string.is_user_loged_in))
      }
      // A credit card option is recognised by comparing its id with the credit_card string, here
      // case-sensitively.
      if (it.hasExtra("payment_option_selected")) {
        this.selectedPaymentOption = it.getParcelableExtra<PaymentOptionsModel>("payment_option_selected")
        if (this.selectedPaymentOption!!.id.equals(getString(R.string.credit_card))) {
          this.isCreditCardSelected = true
        }
      }
    }

    val binding = this.binding!!
    // Opens login under request code 201. onActivityResult reloads the label and the address when
    // that result carries login = 10.
    binding.btnMyprofileLogin.setOnClickListener { view ->
      AppLogger.log("SinglePageCheckoutActivitybtn_myprofile_login-setOnClickListener")
      val intent = Intent(applicationContext, LoginActivity::class.java)
      intent.putExtra("isFromPlaceOrder", true)
      intent.putExtra(applicationContext.getString(R.string.tag_analytics_macro_source_screen), getString(R.string.title_checkout))
      intent.putExtra("is_guest_login", false)
      startActivityForResult(intent, 201)
      overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    this.sdkUtility = SDKUtility.getInstance(this.applicationContext)
    this.alertHelper = AlertHelper.getInstance()
    this.appHelper = AppHelper.getInstance()

    // The card block shows only when the launch option was the credit card; selectPaymentOption
    // redraws it after a later choice.
    if (this.isCreditCardSelected) {
      binding.layoutCreditCard.visibility = android.view.View.VISIBLE
      binding.txtCreditCardTitle!!.visibility = android.view.View.VISIBLE
    } else {
      binding.layoutCreditCard.visibility = android.view.View.GONE
      binding.txtCreditCardTitle!!.visibility = android.view.View.GONE
    }

    // Login setting for checkout: required, optional or disabled
    if (!TextUtils.isEmpty(this.customerAccounts)) {
      // Required hides guest checkout; optional shows both guest checkout and login; disabled
      // hides login. Any other value leaves the layout's defaults.
      if (this.customerAccounts.equals(getString(R.string.required))) {
        binding.layoutGuestCheckout.visibility = android.view.View.GONE
        binding.btnMyprofileLogin.visibility = android.view.View.VISIBLE
      } else if (this.customerAccounts.equals(getString(R.string.optional))) {
        binding.layoutGuestCheckout.visibility = android.view.View.VISIBLE
        binding.btnMyprofileLogin.visibility = android.view.View.VISIBLE
      } else if (this.customerAccounts.equals(getString(R.string.disabled))) {
        binding.btnMyprofileLogin.visibility = android.view.View.GONE
      }
    }

    // All six offer icons share one tint colour.
    binding.imgOffersSection.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding.imgOffersHeader.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding.imgCouponCode.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding.imgRemoveCoupon.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding.imgGiftCard.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding.imgRemoveGiftCard.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))

    binding.btnCheckout.setOnTouchListener(object : View.OnTouchListener {
      public override fun onTouch(view: android.view.View?, motionEvent: MotionEvent?): Boolean {
        // Checkout begins on a completed tap: the finger lifted on the button. A touch that is
        // cancelled (a scroll takes it) or dragged off the button starts nothing.
        if (motionEvent?.action == MotionEvent.ACTION_UP && view != null && motionEvent.x >= 0
          && motionEvent.x <= view.width && motionEvent.y >= 0 && motionEvent.y <= view.height) {
          startCheckout()
        }
        // The view's own onTouchEvent keeps the normal press handling; the touch is consumed, so
        // the button, which is not clickable, still gets the lift that ends it. startCheckout runs
        // only on ACTION_UP, so one tap starts checkout once.
        view?.onTouchEvent(motionEvent)
        return true
      }
    })

    // The edit icon opens the sheet for entering a shipping address, while tapping the address
    // block opens the list of saved addresses.
    binding.imgEditShippingAddress!!.setOnClickListener { view ->
      openAddressSheet("shipping_address")
    }
    binding.layoutShippingAddress.setOnClickListener { view ->
      selectAddressType("shipping_address", false)
    }
    // Card entry needs a shipping address first; without one, a prompt is shown instead.
    binding.layoutPayment.setOnClickListener { view ->
      if (this.shippingAddress != null) {
        showCardDetails("")
      } else {
        showDialogWithMessage(getString(R.string.add) + " " + getString(R.string.address))
      }
    }
    // The payment options sheet opens only when the checkout offers at least one option.
    // refreshPaymentOptions adds a web option when the checkout has a web URL.
    binding.layoutCheckoutOption.setOnClickListener { view ->
      if (sdkUtility!!.getCheckoutNew().availableOptions.options.size > 0) {
        showCreditCardPage()
      }
    }
    // The apply dialog opens only when no coupon is shown and no removal is running.
    binding.layoutCouponCode.setOnClickListener { view ->
      AppLogger.log("SinglePageCheckoutActivitylayout_coupon_code-setOnClickListener")
      if (TextUtils.isEmpty(couponCode) && !this.isOffersApplied) {
        showApplyCouponDialog()
      }
    }
    binding.layoutGiftCard.setOnClickListener { view ->
      AppLogger.log("SinglePageCheckoutActivitylayout_gift_card-setOnClickListener")
      showGiftCouponDialog()
    }
    // The removal dialog is given the clicked view's tag when one is set, and otherwise the
    // displayed couponCode. When offline, only a message appears.
    binding.imgRemoveCoupon.setOnClickListener { view ->
      if (connectionHelper.isConnected()) {
        var tag = this.couponCode
        try {
          if (view.getTag() != null) {
            tag = view.getTag().toString()
          }
        } catch (exception: Exception) {
        }
        showRemoveCouponWarning(tag!!)
      } else {
        showDialogWithMessage(getString(R.string.check_internet))
      }
    }
    // Order items scroll sideways, and the adapters size each row to 70 percent of the screen
    // width.
    binding.recyclerOrderItems.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
    binding.recyclerOrderItems.setHasFixedSize(true)

    // Builds the summary from the local cart before any remote checkout exists. Any exception here
    // leaves the summary undrawn.
    try {
      this.orderDetailsItems = buildOrderSummaryItems(isFromBuyNow, this)
      this.orderDetailsItems?.let {
        if (it.size > 0) {
          refreshOrderSummary()
        }
      }
    } catch (exception: Exception) {
    }

    if (SDKUtility.getCustomer() == null && currencyEnabled) {
      AppConfig.instance.shippingCurrency = AppConfig.instance.currency_format
    }

    // The config call runs asynchronously and toggles sections when it returns. calculateTotal
    // sets paymentAmount and the item count, but refreshOrderSummary then recomputes paymentAmount
    // from the summary rows, so the row sum is what the totals show. loadCustomerAddress runs last
    // and starts the path to the remote checkout.
    getCheckoutSummaryConfig()
    calculateTotal()
    refreshOrderSummary()
    populateCartItems()
    // The label depends on the sign-in state and the login policy.
    updateSignedInLabel()
    loadCustomerAddress()
    analyticsTracker.logEvent(this.getString(R.string.tag_analytics_checkout), context)

  }

    /**
     * Runs on a completed tap of the checkout button. When offline it shows a message. Otherwise
     * it returns at once until canCheckout is set, then checks, in order, the hook path, the card
     * path, any other payment option, and the free completion.
     */
    private fun startCheckout() {
        if (connectionHelper.isConnected()) {
            // can't checkout yet
            if (!canCheckout) {
                return
            }
            // With the setCheckoutBehaviourWithAddress hook, checkout leaves this screen: the
            // hook's JSON is merged with the address and the cart and sent to a container screen,
            // and the normal payment paths below never run.
            if (behaviourParams != null) {
                if (behaviourParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                    try {
                        var objCheckoutBehaviour: JSONObject? = null
                        var strInput: String? = behaviourParams!!["setCheckoutBehaviourWithAddress"]
                        objCheckoutBehaviour = JSONObject(strInput)
                        val helper = AppHelper.getInstance()
                        val jsonObject = helper.getAddressJson(applicationContext, shippingAddress, guestEmail)

                        // Every key of the address JSON is copied onto the hook object, replacing
                        // any hook value with the same key; a key that fails to copy is skipped.
                        val it = jsonObject.keys()
                        while (it.hasNext()) {
                            try {
                                val key = it.next()
                                objCheckoutBehaviour.put(key, jsonObject[key])
                            } catch (e: Exception) {
                            }

                        }
                        // The static buy-now flag is set for whichever screen handles checkout
                        // next.
                        AppConfig.isFromBuyNow = isFromBuyNow
                        analyticsTracker.trackCheckout(sdkUtility!!.checkoutNew.id, selectedPaymentOption)

                        val dataHandler = AppDataHandler.getInstance(applicationContext)
                        // A buy-now checkout sends a list holding only the single stored item.
                        val cartItemList = if (isFromBuyNow)
                            (ArrayList(listOf(dataHandler.cartItem)))
                        else
                            dataHandler.cartItems
                        // A failure here drops the screen, event and cart fields but still opens
                        // the container.
                        try {
                            objCheckoutBehaviour.put("screen", "checkout")
                            objCheckoutBehaviour.put("event", "onload")
                            objCheckoutBehaviour.put("cart", helper.getCartJson(applicationContext, cartItemList, integrations))
                        } catch (e1: Exception) {
                        }

                        // The hook object travels as elements_json inside the feature details
                        // string, alongside the feature name, container id and app details.
                        val detailsHelper = AppHelper()
                        val featureDetails = JSONObject()
                        featureDetails.put("feature_name", getString(R.string.title_checkout))
                        featureDetails.put("container_id", "4")
                        featureDetails.put("app_details", detailsHelper.getAppDetails(applicationContext))

                        featureDetails.put("elements_json", objCheckoutBehaviour)
                        val newIntent = Intent(applicationContext, MainMenuContainerActivity::class.java)
                        newIntent.putExtra("feature_details", featureDetails.toString())
                        // Request code 401 is used only here.
                        startActivityForResult(newIntent, 401)
                        return
                    } catch (e: Exception) {
                        // Any failure while building the hook data leaves the screen with no
                        // navigation and no message.
                        return
                    }

                }
            }

            // Without an address, the else branch prompts and opens the sheet. Without a payment
            // option, the tap does nothing.
            if (shippingAddress != null) {
                if (selectedPaymentOption != null) {
                    val paymentDue = sdkUtility!!.checkoutNew.paymentDue
                    // When nothing is due, for example a total fully covered by discounts, no
                    // payment screen opens. The branch below places the order as it stands and
                    // refreshes the totals.
                    if (paymentDue.toDouble() > 0.0) {
                        // This card check ignores case. Without saved card details, the card sheet
                        // opens instead of paying.
                        if (selectedPaymentOption!!.id.equals(getString(R.string.credit_card), ignoreCase = true)) {
                            if (!hasCardDetails || creditCardJson == null) {
                                showCardDetails("")
                            } else {
                                // Two routes lead to submitPayment: a separate billing address
                                // (isFirstLoad false with billingAddress set), or billing that
                                // follows shipping (isFirstLoad true). Either way, nothing is
                                // submitted while a payment is already in flight.
                                if (!isFirstLoad && billingAddress != null) {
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
                            // Every non-card option goes through the container screen.
                            openPaymentCheckout(selectedPaymentOption!!)
                        }
                    } else {
                        // The flag blocks a second completion while this one runs; both callbacks
                        // clear it.
                        if (!isAddressSelected) {
                            isAddressSelected = true
                            if (alertDialog == null) {
                                alertDialog = ActionUtils.createLoaderDialog(this,
                                        getString(R.string.payment_under_processing), layoutInflater)
                                alertDialog!!.setCancelable(false)
                            }
                            alertDialog!!.show()
                            // A new repository is created for each free completion.
                            val productRepository = ProductRepository.getInstance()
                            val checkoutRepository = CheckoutRepository(productRepository, SDKUtility.graphClient())
                            // nothing is due: the order is placed as it stands
                            checkoutRepository.completeFree(
                                    ID(sdkUtility!!.checkoutNew.id),
                                    object : BaseRepository.ResponseCallback<ConfigModel> {
                                        // The returned checkout replaces the stored one when
                                        // present, the buttons and the loader reset, and the
                                        // totals are redrawn. Only a checkout that now carries an
                                        // order id moves on to the order screen, through
                                        // applyOrderResponse with an ApiError built from the
                                        // checkout's id and order id.
                                        override fun onResponse(model: ConfigModel?) {
                                            try {
                                                if (model != null && model.object1 != null) {
                                                    sdkUtility!!.setCheckoutNew(model.object1 as Checkout2)
                                                }
                                                binding!!.payButtonLayout.visibility = View.VISIBLE
                                                binding!!.payProgressLayout.visibility = View.INVISIBLE
                                                alertDialog!!.dismiss()

                                                updateTotals()
                                                isAddressSelected = false
                                                val placed = sdkUtility!!.checkoutNew
                                                if (!TextUtils.isEmpty(placed.orderId)) applyOrderResponse(ApiError(placed.id, null, placed.orderId))
                                            } catch (e1: Exception) {

                                            }

                                        }

                                        // A failed completion restores the button and redraws,
                                        // leaving the user on this screen with no message.
                                        override fun onError(throwable: Throwable) {
                                            binding!!.payButtonLayout.visibility = View.VISIBLE
                                            binding!!.payProgressLayout.visibility = View.INVISIBLE
                                            alertDialog!!.dismiss()
                                            updateTotals()
                                            isAddressSelected = false
                                        }
                                    })
                        }
                    }

                }
            } else {
                // The OK button of showMessage also runs onShippingRatesConfirmed, so dismissing
                // this prompt redraws the shipping and summary sections as well.
                showMessage(getString(R.string.add) + " " + getString(R.string.address))
                openAddressSheet("shipping_address")

            }
        } else {
            showMessage(getString(R.string.check_internet))
        }
    }

    /**
     * Opens the address entry sheet for the given type. Under a policy that contains the required
     * string, only a signed-in customer gets the sheet; everyone else sees a sign-in prompt.
     */
    fun openAddressSheet(type: String) {
        if (!TextUtils.isEmpty(customerAccounts) && customerAccounts!!.contains(getString(R.string.required), ignoreCase = false)) {
            if (Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                val addressSheetFragment = AddressSheetFragment()
                val bundle = Bundle()
                if (!TextUtils.isEmpty(guestEmail)) {
                    bundle.putString(getString(R.string.guest_email), guestEmail)
                }
                if (!TextUtils.isEmpty(type)) {
                    bundle.putString("address_type", type)
                }
                bundle.putString("source_screen", "checkout_single_page")
                addressSheetFragment.arguments = bundle
                addressSheetFragment.show(supportFragmentManager, addressSheetFragment.tag)
            } else {
                showMessage(getString(R.string.please_login_your_account))
            }
        } else {

            val addressSheetFragment = AddressSheetFragment()
            val bundle = Bundle()
            if (!TextUtils.isEmpty(guestEmail)) {
                bundle.putString(getString(R.string.guest_email), guestEmail)
            }
            // A guest under a policy that is not required, with no signed-in user or customer, is
            // also asked for an e-mail on the sheet.
            if (!TextUtils.isEmpty(customerAccounts) && !customerAccounts!!.contains(getString(R.string.required), ignoreCase = false) && !Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() == null) {
                bundle.putBoolean("add_email", true)
            }
            if (!TextUtils.isEmpty(type)) {
                bundle.putString("address_type", type)
            }
            bundle.putString("source_screen", "checkout_single_page")
            addressSheetFragment.arguments = bundle
            addressSheetFragment.show(supportFragmentManager, addressSheetFragment.tag)
        }

    }

    /**
     * Finds the starting shipping address: a guest's first saved address, looked up by e-mail, or
     * a signed-in customer's default address. Both paths end in refreshAddressView, which creates
     * or updates the remote checkout when an address was found.
     */
    fun loadCustomerAddress() {
        if (!TextUtils.isEmpty(guestEmail)) {
            val model = AddressModel()
            model.setEmail(guestEmail)
            // An empty list leaves shippingAddress unchanged, and a failed lookup does nothing, so
            // the screen stays as it was.
            AddressTask(-1, null, applicationContext, model, getString(R.string.list), object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    val list = response as ArrayList<*>
                    if (list.size > 0) {
                        shippingAddress = list[0] as AddressModel
                    }
                    updateOrderSummary()
                }

                override fun onTaskFailed(response: Any) {

                }
            }).start()
        } else {

            // A customer object without a signed-in user keeps the address as it was before the
            // redraw.
            if (SDKUtility.getCustomer() != null) {
                if (Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                    val customer = SDKUtility.getCustomer()
                    shippingAddress = customer.defaultAddress
                }
                refreshAddressView()

            } else {
                // With no customer and no guest e-mail, the empty-address view shows and the
                // progress overlay is hidden.
                refreshAddressView()
                val progress = binding!!.progressLayout
                progress!!.visibility = View.GONE

            }

        }
    }

    /**
     * Opens a new coupon sheet, pre-filled with the current code when one is shown. Apply
     * validates the trimmed entry and the connection, showing errors inline, then locks the field,
     * swaps the button for a progress bar, and hands the views to submitCoupon, which restores
     * them on failure.
     */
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

        if (!TextUtils.isEmpty(couponCode)) {
            editTxtOffer.setText(couponCode)
            // The cursor moves to the end of the pre-filled code.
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

                val code = editTxtOffer.text.toString().trim()
                if (code.isEmpty()) {
                    offerTextInputLayout.isErrorEnabled = true
                    // Errors are set as a span so they use the app font.
                    val ss1 = SpannableString(getString(R.string.offer_empty_coupon))
                    ss1.setSpan(ErrorTextSpan(AppConfig.appFont), 0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    offerTextInputLayout.error = ss1
                } else if (!connectionHelper.isConnected()) {
                    offerTextInputLayout.isErrorEnabled = true
                    val ss1 = SpannableString(getString(R.string.internet_unavailble))
                    ss1.setSpan(ErrorTextSpan(AppConfig.appFont), 0, ss1.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    offerTextInputLayout.error = ss1
                } else {
                    offerTextInputLayout.error = ""
                    offerTextInputLayout.isErrorEnabled = false
                    progressBar.visibility = View.VISIBLE
                    tvProceedButton.visibility = View.INVISIBLE
                    editTxtOffer.isEnabled = false

                    // The views are passed along so the task's failure callback can show the error
                    // and unlock the field.
                    submitCoupon(code, offerTextInputLayout, progressbarView, tvProceedButton, editTxtOffer, progressBar)

                }

            } catch (e: Exception) {

            }

        }
        bottomSheetDialog!!.show()

    }

    /**
     * Opens a gift card sheet on the same layout as the coupon sheet, with gift card title, hint
     * and button text. Its button hands the views to applyGiftCoupon.
     */
    private fun showGiftCouponDialog() {
        AppLogger.log("SinglePageCheckoutActivityshowGiftCouponDialog")
        bottomSheetDialog = BottomSheetDialog(this)
        val window = bottomSheetDialog!!.window!!
        window.setWindowAnimations(R.style.bottom_dialog_animation)
        bottomSheetDialog!!.setContentView(R.layout.dialog_offers_new)
        // Views are looked up through the dialog after setContentView has inflated the layout.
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
        tvProceedButton.setOnClickListener {
            applyGiftCoupon(
                editTxtOffer!!, offerTextInputLayout, activity, progressBar!!, tvProceedButton, it
            )
        }
        bottomSheetDialog!!.show()

    }

    /**
     * REQ_CREDIT_CARD is the request code under which openPaymentCheckout and open3dSecure start
     * the container, and under which onActivityResult handles its answer.
     */
    companion object {
        private const val REQ_CREDIT_CARD = 301

        // Click handler of the gift coupon dialog's proceed button
        private fun applyGiftCoupon(etInput: EditText, tilInput: TextInputLayout,
                                    activity: SinglePageCheckoutActivity, progressBar: DotProgressBar,
                                    proceedTxt: TextView, view: View) {
            // Validates the trimmed code the same way as the coupon sheet, then applies it with
            // ApplyCouponTask under the apply tag. Success refreshes the rates and the checkout
            // views and closes the sheet. A failure with text shows that text inline, one without
            // text closes the sheet, and both unlock the input.
            AppLogger.log("SinglePageCheckoutActivityshowGiftCouponDialog-tv_proceed_button")
            // Trimming drops every character up to and including the space code, so leading or
            // trailing control characters are removed too.
            val code = etInput.text.toString().trim { it <= ' ' }
            if (code.isEmpty()) {
                tilInput.isErrorEnabled = true
                val ss = SpannableString(activity.getString(R.string.offer_empty_gift))
                ss.setSpan(ErrorTextSpan(AppConfig.appFont), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tilInput.error = ss
            } else if (!activity.connectionHelper.isConnected()) {
                tilInput.isErrorEnabled = true
                val ss = SpannableString(activity.getString(R.string.internet_unavailble))
                ss.setSpan(ErrorTextSpan(AppConfig.appFont), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                tilInput.error = ss
            } else {
                tilInput.isErrorEnabled = false
                tilInput.error = ""
                progressBar.visibility = View.VISIBLE
                proceedTxt.visibility = View.INVISIBLE
                etInput.isEnabled = false
                val bundle = Bundle()
                bundle.putSerializable("TAG", activity.getString(R.string.tag_apply))
                bundle.putString(activity.getString(R.string.tag_code), code)
                val applyCouponTask = ApplyCouponTask(-1, null, activity.applicationContext, bundle, object : TaskCallback {
                    override fun onTaskCompleted(response: Any) {
                        activity.updateShippingSection()
                        activity.updatePaymentSection()
                        if (activity.bottomSheetDialog != null) {
                            activity.bottomSheetDialog!!.dismiss()
                        }
                    }

                    override fun onTaskFailed(response: Any) {
                        if (!TextUtils.isEmpty(response.toString())) {
                            val message = response.toString()
                            if (!TextUtils.isEmpty(message)) {
                                val ss = SpannableString(message)
                                ss.setSpan(ErrorTextSpan(AppConfig.appFont), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                                tilInput.error = ss
                                tilInput.isErrorEnabled = true
                            }
                        } else {
                            if (activity.bottomSheetDialog != null) {
                                activity.bottomSheetDialog!!.dismiss()
                            }
                        }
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
     * Closes the dialog and ignores any failure to do so.
     */
    private fun ignoreDialogButton(dialog: DialogInterface, id: Int) {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Shows a non-cancelable message whose OK button runs onShippingRatesConfirmed, so each
     * dismissal also reapplies the shipping rate and redraws the order details.
     */
    fun showMessage(message: String) {
        AlertDialog.Builder(this).setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.Ok), DialogInterface.OnClickListener { dialog, whichButton ->
                    onShippingRatesConfirmed(dialog, whichButton)
                })
                .create().show()
    }

    /**
     * With shipping enabled and rates present, the rate from getSelectedShippingRate is applied
     * and checkout is enabled; otherwise the coupon row is re-enabled. The order details are
     * redrawn in both cases. The checkout and its rate info are read with !!, so both must exist.
     */
    private fun onShippingRatesConfirmed(dialog: DialogInterface, whichButton: Int) {
        val hasShipping = sdkUtility!!.checkoutNew!!.shippingRateInfo!!.shippingEnabled
        val shippingRates = sdkUtility!!.checkoutNew!!.shippingRateInfo!!.shippingRates
        if (hasShipping!! && shippingRates!!.size > 0) {
            applyCheckoutDetails(getSelectedShippingRate(shippingRates))
            this@SinglePageCheckoutActivity.canCheckout = true
        } else {
            setCouponEnabled()
        }
        displayOrderDetails()
    }

    /**
     * Redraws the line items, the order details and the cart summary from the stored checkout.
     * Before a checkout exists, nothing happens.
     */
    fun loadCheckout() {
        sdkUtility = SDKUtility.getInstance(applicationContext)
        if (sdkUtility!!.checkoutNew != null) {
            populateLineItems()
            displayOrderDetails()
            refreshCartSummary()
        }
    }

    /**
     * Shows the checkout's line count, using the singular string for 0 or 1 lines. With tracking
     * on, the lines' SKUs go to loadProducts and the row list appears once that fetch ends; with
     * tracking off, the rows are drawn at once.
     */
    private fun populateLineItems() {
        val cartItems = sdkUtility!!.checkoutNew!!.lineItems
        if (cartItems.size > 1) {
            binding!!.itemCountText.text = String.format(getString(R.string.msg_items_count_normal), cartItems.size)
        } else {
            binding!!.itemCountText.text = String.format(getString(R.string.msg_item_count_normal), cartItems.size)
        }

        if (analyticsTracker.isTrackingEnabled()) {
            val products = ArrayList<ProductModel>()
            cartItems.forEach {
                val product = ProductModel()
                // The SKU is stored as the product id for the fetch.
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

	/**
	 * Draws the local cart before any checkout exists. The list shows only when it has items, and
	 * the plural string is used only above one, so an empty cart shows the singular string with 0.
	 */
	private fun populateCartItems() {
        var orderItems = ArrayList<ShoppingCartItem>()
		if (isFromBuyNow) {
            orderItems.add(appDataHandler!!.getCartItem())
		} else {
            orderItems = appDataHandler!!.getCartItems()!!
		}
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

    /**
     * Asks before removing a gift card. Yes passes the card's JSON text to
     * removeGiftCardConfirmed; No closes the dialog.
     */
    private fun showRemoveGiftCardWarning(enteredGiftCode: String) {
        try {
            AppLogger.log("SinglePageCheckoutActivityshowRemoveGiftCardWarningPopup")
            androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.dialog_update_cart_alert))
                    .setMessage(getString(R.string.msg_are_you_sure_gift))
                    .setPositiveButton(android.R.string.yes, DialogInterface.OnClickListener { dialog, whichButton ->
                        removeGiftCardConfirmed(this, enteredGiftCode, dialog, whichButton)
                    })
                    .setNegativeButton(android.R.string.no, DialogInterface.OnClickListener { dialog, whichButton -> ignoreDialogButton(dialog, whichButton) })
                    .show()
        } catch (e: Exception) {
        }

    }

    /**
     * Asks before removing a coupon. Yes removes enteredCoupon through removeCoupon; No leaves
     * everything as it is.
     */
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

    /**
     * Removes a coupon from the stored checkout. Without a checkout, it only resets the local
     * discount session and redraws the local summary.
     */
    private fun removeCoupon(couponCode: String) {
        try {
            if (sdkUtility!!.checkoutNew != null) {
                val bundle = Bundle()
                // Stays raised for the whole removal, which also keeps the coupon dialog from
                // opening in the meantime. It is cleared by the success branch without several
                // items and by the failure with an empty message.
                this.isRemoving = true
                bundle.putSerializable("TAG", getString(R.string.remove))
                bundle.putString(getString(R.string.tag_code), couponCode)
                val removeCouponTask = RemoveCouponTask(-1, null, applicationContext, bundle, object : TaskCallback {
                    override fun onTaskCompleted(response: Any) {
                        // On success, the shown code and the static discount session are cleared
                        // before the layouts change.
                        this@SinglePageCheckoutActivity.couponCode = ""
                        Checkout.reset()
                        binding!!.appliedCouponLayout.visibility = View.VISIBLE
                        binding!!.couponInputLayout.visibility = View.GONE
						binding!!.discountLayout.visibility = View.GONE
						// The current rate is captured before the line-item call so
						// ShippingRatesCallback receives the rate chosen before removal.
						val selectedRate = sdkUtility!!.checkoutNew!!.selectedShippingRate
						// A checkout with several items reloads its rates through
						// RemoveLineItemTask with the list action, reusing the removal bundle;
						// otherwise the sections are refreshed directly.
						if (sdkUtility!!.checkoutNew!!.isMultiItem) {
							val removeTask = RemoveLineItemTask(-1, null, applicationContext, getString(R.string.list), bundle, ShippingRatesCallback(selectedRate, this@SinglePageCheckoutActivity))
							removeTask.execute()
						} else {
                            updateShippingSection()
                            updatePaymentSection()
                            bottomSheetDialog?.dismiss()
                            isRemoving = false
                        }
                    }

                    override fun onTaskFailed(response: Any) {
                        // listener is this screen: its loading overlay is hidden.
                        listener!!.hideLoading()
                        // A failure message is shown in a dialog and leaves isRemoving set; an
                        // empty message closes the sheet and clears it.
                        if (!TextUtils.isEmpty(response.toString())) {
                            val message = response.toString()
                            if (!TextUtils.isEmpty(message)) {
                                showDialogWithMessage(message)
                            }
                        } else {
                            bottomSheetDialog?.dismiss()
                            isRemoving = false
                        }
                    }
                })
                removeCouponTask.execute()
            } else {
                // Without a checkout the discount exists only locally, so resetting the session
                // and rebuilding the rows from the cart covers the removal.
                Checkout.reset()
                orderDetailsItems = buildOrderSummaryItems(isFromBuyNow, this)
                if (orderDetailsItems != null) {
                    if (orderDetailsItems!!.size > 0) {
                        refreshOrderSummary()
                    }
                }
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Opens the container screen for a non-card payment option after recording the checkout event.
     * orderId "0" and payment_amount 0 are sent along, and the answer comes back under
     * REQ_CREDIT_CARD.
     */
    private fun openPaymentCheckout(paymentOptionsModel: PaymentOptionsModel) {
        try {
            AppConfig.isFromBuyNow = this.isFromBuyNow
            analyticsTracker.trackCheckout(sdkUtility!!.checkoutNew!!.id, paymentOptionsModel)
            AppLogger.log("SinglePageCheckoutActivitycallWebCheckOut")
            val featureJson = JSONObject()
            featureJson.put("feature_name", getString(R.string.title_checkout))
            featureJson.put("container_id", "1")
            val intent = Intent(applicationContext, MainMenuContainerActivity::class.java)
            intent.putExtra("feature_details", featureJson.toString())
            intent.putExtra("payment_amount", 0)
            intent.putExtra(getString(R.string.tag_payment_model), paymentOptionsModel)
            intent.putExtra("orderId", "0")
            intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
            startActivityForResult(intent, REQ_CREDIT_CARD)
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
        }

    }

    /**
     * Opens the container on the 3-D Secure page. The ApiError's url is sent as webview_url in the
     * feature JSON, and the ApiError itself travels in the TAG bundle with the type 3d-secure.
     */
    private fun open3dSecure(apiError: ApiError) {
        try {
            val featureJson = JSONObject()
            featureJson.put("feature_name", getString(R.string.title_checkout))
            featureJson.put("container_id", "1")
            val intent = Intent(applicationContext, MainMenuContainerActivity::class.java)
            val jsonObject = JSONObject()
            jsonObject.put("webview_url", apiError.url)
            featureJson.put("elements_json", jsonObject)
            intent.putExtra("feature_details", featureJson.toString())
            intent.putExtra("payment_amount", 0)
            // selectedPaymentOption may be null here; then a null extra is passed
            // instead of throwing.
            intent.putExtra(getString(R.string.tag_payment_model), selectedPaymentOption)
            val bundle = Bundle()
            bundle.putString("TYPE", "3d-secure")
            bundle.putParcelable("extra_details", apiError)
            intent.putExtra("TAG", bundle)
            intent.putExtra("orderId", "0")
            intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
            startActivityForResult(intent, REQ_CREDIT_CARD)
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } catch (e: Exception) {
        }
    }

    /**
     * activity is the activity receiving the removal; the dialog and button values are not used.
     */
    private fun removeCouponConfirmed(activity: SinglePageCheckoutActivity, enteredCoupon: String, dialog: DialogInterface, whichButton: Int) {
        activity.removeCoupon(enteredCoupon)
    }

    private fun ignoreDialogClick(dialog: DialogInterface, whichButton: Int) {
        // Do nothing
    }

    /**
     * Removes the gift card named by its JSON text through RemoveGiftCardTask. Success refreshes
     * the rates and checkout views and closes the confirmation dialog. A failure message is shown
     * in a dialog, and an empty one only closes the confirmation.
     */
    private fun removeGiftCardConfirmed(activity: SinglePageCheckoutActivity, enteredGiftCode: String, dialog: DialogInterface, whichButton: Int) {
        try {
            val bundle = Bundle()
            bundle.putSerializable("TAG", getString(R.string.remove))
            // The gift card's JSON text goes under the model JSON key, not under the code key that
            // coupons use.
            bundle.putString(getString(R.string.tag_model_json), enteredGiftCode)
            val removeGiftCardTask = RemoveGiftCardTask(-1, null, applicationContext, bundle, object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    updateShippingSection()
                    updatePaymentSection()
                    dialog.dismiss()
                }

                override fun onTaskFailed(response: Any) {
                    // As with coupon removal, the screen's loading overlay is hidden.
                    listener!!.hideLoading()
                    if(!TextUtils.isEmpty(response.toString())) {
						val message = response.toString()
						if (!TextUtils.isEmpty(message)) {
							showDialogWithMessage(message)
						}
					} else {
                        dialog.dismiss()
                    }
                }
            })
            removeGiftCardTask.execute()
        } catch (e: Exception) {
        }

    }

    /**
     * Redraws the local summary rows and sums them into paymentAmount: rows marked isAdd are added
     * and the others subtracted, so a subtotal of 50, a discount of 5 and tax of 4 give 49. A null
     * or empty list leaves everything as it was, paymentAmount included.
     */
    private fun refreshOrderSummary(){
        if (!(orderDetailsItems == null) && !(orderDetailsItems!!.size == 0)) {
            binding!!.orderSummaryLayout.visibility = View.VISIBLE
            binding!!.orderDetailsContainer.removeAllViews()
            paymentAmount = 0.0f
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
                privaza.android.baselib.utils.AppLogger.d("RowName", rowName + "..." + rowValue)

                // A shipping row of exactly 0 reads as free, in green, instead of showing a price.
                if (rowName.equals(getString(R.string.shipping_charges), ignoreCase = true) && rowValue == 0.0f) {
                    valueTxtView.text = getString(R.string.label_free)
                    valueTxtView.setTextColor(resources.getColor(R.color.green))
                } else {
                    valueTxtView.text = analyticsTracker.formatPrice(orderDetail.amount.toString())
                }
                if (orderDetail.isAdd) {
                    paymentAmount += orderDetail.amount
                } else {
                    paymentAmount -= orderDetail.amount
                }
                //add the view to the parent layout
                binding!!.orderDetailsContainer.addView(orderDetailsItemView)
            }

            // A coupon shows as applied only when the static session is applicable and has a code
            // and a positive amount; otherwise the coupon state is cleared and the apply view
            // returns.
            if (Checkout.session != null && Checkout.session.applicable
                    && Checkout.session.code.isNotEmpty() && Checkout.session.amount.toDouble() > 0.0) {
                binding!!.appliedCouponLayout!!.visibility = View.VISIBLE
                binding!!.applyCouponView.visibility = View.GONE

                binding!!.discountDetailsLayout.visibility = View.VISIBLE
                binding!!.couponActionView.visibility = View.VISIBLE
                couponCode = Checkout.session.code
                val discountTag = sharedPreferences.getString(getString(R.string.tag_mobile_discount), "")!!
                // hide the mobile discount tag from the shown coupon code
                if (!TextUtils.isEmpty(discountTag) && couponCode!!.contains(discountTag)) {
                    couponCode = couponCode!!.replace(discountTag, "")
                }

                // The code is HTML-escaped before it goes into the markup, so any special
                // characters in it display literally.
                val applyCouponInputString = "<font color=\"#0099cc\">" + TextUtils.htmlEncode(couponCode) + "</font> " +
                        getString(R.string.msg_discount_applied) + "</font>"
                binding!!.discountAppliedTextView.text = Html.fromHtml(applyCouponInputString)
                val amountPaidInString = analyticsTracker.formatPrice(Checkout.session.amount)
                binding!!.couponAmountTextView.text = getString(R.string.msg_coupon_code_applied_message) + " " + amountPaidInString
                // The tag keeps the full session code, including the mobile discount tag, for the
                // removal request.
                binding!!.couponActionView.tag = Checkout.session.code
            } else {
                couponCode = ""
                binding!!.appliedCouponLayout!!.visibility = View.GONE
                binding!!.applyCouponView.visibility = View.VISIBLE

                binding!!.discountDetailsLayout.visibility = View.GONE
                binding!!.couponActionView.visibility = View.GONE
            }
            privaza.android.baselib.utils.AppLogger.d("OrderItemTotal", paymentAmount.toString() + "...")
            // Both total fields show the same summed amount.
            binding!!.orderTotalTextView.text = analyticsTracker.formatPrice(paymentAmount.toString())
            binding!!.totalAmountTextView.text = analyticsTracker.formatPrice(paymentAmount.toString())
        }
    }

    // Fills the order summary: address and payment sections, line items, gift cards, discount and total.
    private fun displayOrderDetails() {
        // The count and total line are refreshed first. Below, the rows come from the checkout's
        // order details bundle rather than from the local cart.
        updateCartSummary()
        AppLogger.log("SinglePageCheckoutActivitydisplayOrderDetails")
        val bundle = sdkUtility!!.orderDetailsFromCheckOut
        val orderDetails = bundle.getParcelableArrayList<OrderDetailsItemModel>(resources.getString(R.string.cart_order_details))!!
        val discountAllocations = sdkUtility!!.checkoutNew.discountAllocations
        // An empty list in the bundle leaves the screen untouched.
        if (orderDetails.size != 0) {
            if (sdkUtility!!.checkoutNew != null) {
                // When payment is due, the billing block appears once both addresses exist, ticked
                // as the same when their ids match, and the payment row shows the masked card or
                // the add-payment prompt.
                if (sdkUtility!!.checkoutNew.paymentDue.toDouble() > 0) {
                    binding!!.freeOrderLayout.visibility = View.GONE
                    if (billingAddress != null && shippingAddress != null) {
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
                    if (creditCardJson != null && creditCardJson!!.has("number")) {
                        val number = creditCardJson!!.getString("number")
                        binding!!.paymentInfoTextView.text = maskCardNumber(number)
                    } else {
                        binding!!.addPaymentLayout.visibility = View.VISIBLE
                        binding!!.paymentInfoTextView.text = getString(R.string.add_payment_info)
                    }

                } else {
                    // When nothing is due and the card option is chosen, the billing and card
                    // inputs hide and the row says that payment is not required; any other option
                    // shows the free order layout.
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
            // grandTotal sums the rows with their signs. It is used as the total only when the
            // bundle has no total_price entry.
            var grandTotal = 0.0f
            binding!!.orderDetailsContainer.removeAllViews()
            binding!!.giftCardFlowLayout.removeAllViews()
            var isGiftCardApplied = false
            // coupon is declared outside the loop, so once a discount row or the local discount
            // sets it, every later row keeps it.
            var coupon: Session?
            coupon = null
            val gson = Gson()
            var i = 0
            while (i < orderDetails.size) {
                privaza.android.baselib.utils.AppLogger.log("OrderItemDetail", orderDetails[i].name)
                val orderDetailsItem = orderDetails[i]
                val convertView = layoutInflater.inflate(R.layout.order_details_item, null)
                val orderName: String?
                var giftCard: Checkout.AppliedGiftCard?
                if (orderDetailsItem.id != null) {
                    // A gift card row's name holds the card as JSON. It is parsed so that only the
                    // last digits are shown, after four asterisks.
                    if (orderDetailsItem.id == getString(R.string.tag_gift_card)) {
                        giftCard = gson.fromJson(orderDetailsItem.name, Checkout.AppliedGiftCard::class.java)
                        orderName = "${getString(R.string.msg_offer_title_gift)} : ${"****"}${giftCard.lastDigits}"
                    } else if (orderDetailsItem.id == getString(R.string.tag_discount_coupon)) {
                        giftCard = null
                        coupon = gson.fromJson(orderDetailsItem.name, Session::class.java)
                        orderName = getString(R.string.discount)
                    } else {
                        // Only the shipping rate row keeps its own name; rows with other ids get
                        // no name.
                        orderName = if (orderDetailsItem.id.equals(getString(R.string.tag_shipping_rate), ignoreCase = true)) {
                            orderDetailsItem.name
                        } else {
                            null
                        }
                        giftCard = null
                    }
                    // While no discount row has been seen, the locally stored discount is used as
                    // the coupon.
                    if (coupon == null) {
                        val localDiscount = sdkUtility!!.localDiscount
                        if (localDiscount != null) {
                            coupon = localDiscount
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(null)) {
                        // A row without an id shows its own name.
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
                // A free shipping row shows the free label. Subtracted rows get a minus sign and
                // green text.
                if (orderDetailsItem.id != null && orderDetailsItem.id == getString(R.string.tag_shipping_rate) && amount == 0.0f) {
                    order_details_item_value_tv.setText(getString(R.string.label_free))
                    order_details_item_value_tv.setTextColor(resources.getColor(R.color.green))
                } else {
                    var finalOrderamt = analyticsTracker.formatPrice(orderDetailsItem.amount.toString())
                    if(!orderDetailsItem.isAdd){
                        finalOrderamt = "- ${finalOrderamt}"
                        order_details_item_value_tv.setTextColor(ContextCompat.getColor(applicationContext, R.color.green))
                    }
                    order_details_item_value_tv.setText(finalOrderamt)
                }

                // The shipping line is shown and totalled less the first discount allocation
                var shippingAdjustedIsDone = false
                // Worked numbers: shipping of 10 with a first allocation of 3 is shown and
                // totalled as 7, and an allocation of 10 gives 0, shown as free. Only the first
                // allocation counts.
                if (discountAllocations != null && discountAllocations.size > 0 && orderDetailsItem.id != null && orderDetailsItem.id == getString(R.string.tag_shipping_rate)) {
                    val shippingAmount: Float = orderDetailsItem.amount
                    val discAmount = discountAllocations[0].amount.toFloat()
                    val shippingTotal = shippingAmount - discAmount
                    order_details_item_value_tv.setText(analyticsTracker.formatPrice(shippingTotal.toString()))
                    if(shippingTotal<=0){
                        order_details_item_value_tv.setTextColor(ContextCompat.getColor(applicationContext,R.color.green))
                        order_details_item_value_tv.setText(getString(R.string.label_free))
                    }
                    if(orderDetailsItem.isAdd){
                        grandTotal +=shippingTotal
                    }else{
                            grandTotal -=shippingTotal

                    }
                    shippingAdjustedIsDone = true
                }
                // Rows not adjusted above add or subtract their full amount.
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
                    // The remove chip passes the row's JSON name to the warning dialog; when
                    // offline, only a toast shows.
                    viewCur.setOnClickListener(View.OnClickListener {
                        if (connectionHelper.isConnected()) {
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
                // Each row redraws the coupon area, so the state after the last row is what
                // remains. A coupon with a zero amount counts as no coupon.
                if (coupon != null && coupon.amount.toDouble() > 0) {
                    binding!!.applyCouponLayout.visibility = View.GONE
                    binding!!.appliedCouponLayout.visibility = View.VISIBLE
                    binding!!.removeCouponView.visibility = View.VISIBLE
                    couponCode = coupon.code
                    val mobileDiscountString = sharedPreferences.getString(getString(R.string.tag_mobile_discount), "")!!
                    // The mobile discount tag is removed only from the displayed code; the remove
                    // view's tag keeps the full code.
                    if (!TextUtils.isEmpty(mobileDiscountString) && couponCode!!.contains(mobileDiscountString)) {
                        couponCode = couponCode!!.replace(mobileDiscountString, "")
                    }
                    val msg: Spanned = Html.fromHtml("<font color=\"#0099cc\">$couponCode</font> ${getString(R.string.msg_discount_applied)}</font>")
                    binding!!.couponAppliedTextView.text = msg
                    val amountText = analyticsTracker.formatPrice(coupon.amount)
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
            // When gift cards are shown, a trailing add chip reopens the gift card sheet.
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
            if (bundle.containsKey(getString(R.string.total_price))) {
                binding!!.totalPriceTextView.text = analyticsTracker.formatPrice(bundle.getString(getString(R.string.total_price)))
            } else {
                binding!!.totalPriceTextView.text = analyticsTracker.formatPrice(grandTotal.toString())
            }
        }
    }

    /**
     * Central redraw after the shipping address changes. With an address, it fills the address
     * block, resolves the shipping currency, and then creates a checkout when none exists or lets
     * updateCheckout decide what to change. Without an address, it hides the checkout sections and
     * disables ordering.
     */
    private fun refreshAddressView() {
        if (shippingAddress != null) {
            analyticsTracker.sendSelectAddressAnalytics(
                applicationContext,
                shippingAddress,
                paymentAmount,
            )

            // The shipping block is filled from the shipping address before currency and checkout
            // are resolved.
            showShippingAddress(shippingAddress!!)

            //country list map
            val country_list_map_string = sharedPreferences.getString(
                getString(R.string.tag_shopify_country_list),
                null,
            )
            currencyEnabled = sharedPreferences.getBoolean(
                getString(R.string.tag_shopify_currency),
                false,
            )
            // Each country list entry is a JSON array keyed by country. Index 0 goes to the
            // country code, 2 to the currency code, 3 (passed through toHtmlText and
            // Html.fromHtml) to the currency text, and 4 to the decimals setting. The first key
            // equal to the address country wins.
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

                        // The match is recorded in isLoading, which the fallback search below
                        // checks.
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
                            // The fallback keeps the store currency and marks the country code as
                            // invalid.
                            AppConfig.instance.shippingCountryCode = "invalid"
                            AppConfig.instance.shippingCurrencyCode = value.getString(2)
                            AppConfig.instance.shippingCurrencyDecimal = value.getString(4)
                            break
                        }
                    }
                }
            }
            // An empty id and an empty flag ask PlaceOrderTask for a new checkout.
            if (sdkUtility?.getCheckoutNew() == null) {
                placeOrder("", "")
            } else {
                updateCheckout()
            }

            // The loading view gives way to the content. The address text is emptied because
            // showShippingAddress has already filled the separate shipping block.
            binding!!.loadingView.visibility = View.GONE
            binding!!.checkoutContent.visibility = View.VISIBLE
            binding!!.addressText.visibility = View.VISIBLE
            binding!!.addressText.text = ""
            binding!!.addressContainer.visibility = View.VISIBLE
            binding!!.emptyAddressView.visibility = View.GONE
            binding!!.checkoutContent.visibility = View.VISIBLE
            updateOffersSection(true)
        } else {
            // With no address, ordering is disabled and the offers, gift card, billing and content
            // sections hide behind the empty-address view. The currency returns to the store
            // format when currency switching is on.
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
            if (currencyEnabled) {
                AppConfig.instance.shippingCurrency =
                    AppConfig.instance.currency_format
            }
        }
    }

    /**
     * Compares the stored checkout with the current cart, address, attributes, note, e-mail and
     * currency, then rebuilds it, updates it with a change flag, or only redraws. Worked cases:
     * cart and address both changed rebuild it; only the cart changed gives placeOrder(id, "Y");
     * only the address gives "N"; attributes with note give "ON"; attributes alone give
     * "orderCustom"; the note alone gives "note". With nothing changed, setupCheckoutUi(true) runs
     * and reapplies the coupon.
     */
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
        // a customer who signed in since: the checkout takes their e-mail (the update sends it)
        val emailChanged = SDKUtility.getCustomer() != null && !SDKUtility.getCustomer().email.equals(sdkUtility?.getCheckoutNew()?.email, ignoreCase = true)

        // A currency that differs from the one saved earlier always rebuilds the checkout, before
        // any other comparison.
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
                sdkUtility?.setCheckoutNew(null)
                placeOrder("", "")
                return
            }
        }

        // Any two of cart, attributes and address changed together, or a note change together with
        // any of them, drops the stored checkout and builds a new one.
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
        } else if (cartItemChanged || addressModifiedCheckout || emailChanged) {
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
     * The expected note is the value of the last non-empty integration of type note, compared with
     * the checkout's note. With no such integration and no note, the result is false; a note
     * integration against a checkout without a note gives true.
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
     * Reapplies the current discount, using the static session's id as the code. A blank id with a
     * local discount present removes the coupon instead; otherwise the code is submitted without
     * any dialog views, even when it is blank.
     */
    private fun applyCoupon() {
        val couponCode = if (Checkout.session != null) Checkout.session.id else ""
        if (couponCode.isNullOrBlank() && sdkUtility!!.localDiscount != null) {
            removeCoupon(couponCode)
        } else {
            submitCoupon(couponCode, null, null, null, null, null)
        }
    }

    /**
     * Applies a code through ApplyCouponTask. The view arguments may be null, as they are when
     * called from applyCoupon, and then failures are shown nowhere.
     */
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
                override fun onTaskCompleted(response: Any) {
                    val checkoutNew = sdkUtility!!.checkoutNew
                    val shippingRate = checkoutNew.selectedShippingRate
                    // A checkout that needs shipping reloads its rates, and ShippingRatesCallback
                    // receives the rate that was selected before the coupon. A checkout without
                    // shipping only refreshes its sections and closes the sheet.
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

                override fun onTaskFailed(response: Any) {
                    var errorMessage: CharSequence? = null
                    // A non-empty failure text goes inline on the input, and an empty one closes
                    // the sheet. In both cases the progress bar, the button and the field are
                    // restored.
                    if (!TextUtils.isEmpty(response.toString())) {
                        errorMessage = response.toString()
                        if (!TextUtils.isEmpty(errorMessage)) {
                            val span = SpannableString(errorMessage)
                            span.setSpan(
                                ErrorTextSpan(
                                    AppConfig.appFont,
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
                    dotProgressBar?.visibility = View.GONE
                    coupon_status?.visibility = View.VISIBLE
                    edit_coupon?.isEnabled = true
                }
            },
        )
        applyCoupon.execute()
    }

    /**
     * Shows the shipping price less the first discount allocation (a price of 8 with an allocation
     * of 5 shows 3), or the free label in green when the result is zero or less. With no
     * allocation, the plain shipping price appears in black. The checkout's selected rate is read
     * with !!, so it must be set.
     */
    private fun updateDiscountView() {
        val checkoutNew = sdkUtility!!.checkoutNew
        val shippingRate = checkoutNew.selectedShippingRate
        val discountAllocations = checkoutNew.discountAllocations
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
            // A stored local discount is replaced by a session carrying the allocation amount and
            // the same id, marked as not dirty.
            if (sdkUtility!!.localDiscount != null) {
                val session = Session(
                    discountAllocations[0].amount,
                    true,
                    sdkUtility!!.localDiscount.id,
                )
                session.dirty = false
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
     * updateCheckout passes the checkout's attributes as modifiedCustomAttr and extraFields as
     * oldCustomAttr. Only the sets of values are compared, so keys and order do not matter: {a=1,
     * b=2} against {x=2, y=1} counts as unchanged. A null oldCustomAttr never counts as changed.
     */
    private fun hasDifferentValues(
        modifiedCustomAttr: HashMap<String, String>?,
        oldCustomAttr: HashMap<String, String>?,
    ): Boolean {
        if (modifiedCustomAttr != null && modifiedCustomAttr.isEmpty() && oldCustomAttr == null) {
            return false
        }
        return oldCustomAttr != null && HashSet(modifiedCustomAttr!!.values) != HashSet(
            oldCustomAttr.values,
        )
    }

    /**
     * A different number of lines between the stored cart list and the checkout reports a change
     * at once, and so does any exception, such as one from a null line list. With equal counts,
     * each cart line is scanned against the checkout lines, and a cart line left with found false
     * returns true. For example, three cart lines against two checkout lines report a change.
     */
    private fun hasCartChanged(): Boolean {
        var changed = false
        val shopifyLineItem: List<OrderLineItem>? = sdkUtility?.checkoutNew?.lineItems
        val appline = SDKUtility.CartLineItemList

        try {
            if (shopifyLineItem!!.size != appline.size) {
                changed = true
            } else {
                // every cart line item has to be matched by a checkout line item
                for (cartLine in appline) {
                    var found = false
                    for (checkoutLine in shopifyLineItem) {
                        if (cartLine.variantId == checkoutLine.variantId) {
                            if (cartLine.quantity != checkoutLine.quantity) {
                                found = false
                                continue
                            }
                        } else if (HashSet(cartLine.customAttributes.values) ==
                            HashSet(cartLine.customAttributes.values)
                        ) {
                            continue
                        }
                        found = true
                    }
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
     * Compares address1, address2, mobile, pincode, country, state and city exactly and
     * case-sensitively. Names and company are not compared, so a change of recipient name alone
     * leaves the checkout as it is. A field that is null on both sides counts as equal.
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
     * A disabled button is dimmed to 70 percent opacity.
     */
    private fun setPlaceOrderEnabled(isEnabled: Boolean) {
        binding!!.placeOrderButton.isEnabled = isEnabled
        if (isEnabled) binding!!.placeOrderButton.alpha = 1f
        else binding!!.placeOrderButton.alpha = 0.7f
    }

    /**
     * Fetches the checkout_summary_page config on an IO thread and handles the result on the main
     * thread. object1 is read as the gift card flag and object2 as the coupon flag; an absent
     * value or an error leaves the defaults, both on. Turning either flag off also hides the
     * discount divider.
     */
    private fun getCheckoutSummaryConfig() {
        val mContext = applicationContext
        val requestParams = JSONObject()

        GetConfigHandler(mContext, "checkout_summary_page", requestParams).sendRequest().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(object : DisposableObserver<ConfigModel>() {
            override fun onNext(t: ConfigModel) {
                if (t.object1 != null) {
                    giftCardSectionEnabled = t.object1 as Boolean
                    if (giftCardSectionEnabled) {
                        binding!!.giftCardLayout.visibility = View.VISIBLE
                    } else {
                        binding!!.giftCardLayout.visibility = View.GONE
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

            override fun onError(e: Throwable) {
                // empty
            }

            override fun onComplete() {
                // empty
            }
        })
    }

    /**
     * Creates the remote checkout (empty id) or updates it (checkout id plus change flag) through
     * PlaceOrderTask. Success continues through updateCouponSection(false) to setupCheckoutUi.
     * Failure hides the shipping section, keeps checkout disabled, and shows either a connection
     * error with retry or the error text.
     */
    private fun placeOrder(checkoutId: String?, changeFlag: String?) {
        try {

            // With the address behaviour hook there is no remote checkout: checkout is enabled at
            // once and only the local summary shows.
            if (behaviourParams != null && behaviourParams!!.containsKey("setCheckoutBehaviourWithAddress")) {
                canCheckout = true
                setPlaceOrderEnabled(true)
                binding!!.shippingMethodLayout!!.visibility = View.GONE
                refreshOrderSummary()
                return
            }

            // The guest e-mail is sent when present; otherwise the text of the login string
            // resource is passed in its place.
            val mEmail = getString(R.string.login)
            val validEmail = if (!TextUtils.isEmpty(guestEmail)) {
                guestEmail
            } else {
                mEmail
            }
            binding!!.placeOrderProgress.visibility = View.VISIBLE
            binding!!.shippingMessageText.visibility = View.GONE
            binding!!.shippingDetailsLayout.visibility = View.GONE
            binding!!.shippingRatesView.visibility = View.GONE
            // Checkout stays disabled until a rate is applied or the checkout turns out not to
            // need shipping.
            canCheckout = false
            PlaceOrderTask(-1, null, this@SinglePageCheckoutActivity,
                shippingAddress, validEmail, integrations,
                extraFields, checkoutId, changeFlag, object : TaskCallback {
                override fun onTaskCompleted(data: Any) {
                    updateCouponSection(false)
                }

                override fun onTaskFailed(error: Any) {
                    canCheckout = false
                    binding!!.placeOrderProgress.visibility = View.GONE
                    binding!!.shippingMethodLayout!!.visibility = View.GONE
                    if (!connectionHelper.isConnected()) {
                        showErrorDialog(getString(R.string.check_internet))
                    } else {
                        if (!TextUtils.isEmpty(error.toString())) {
                            showDialogWithMessage(error.toString())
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
        // Only updateCheckout's no-change path passes true, which reapplies the coupon to the kept
        // checkout.
        if (forceApply) {
            applyCoupon()
        }
        binding!!.placeOrderProgress.visibility = View.GONE
        if (couponSectionEnabled || giftCardSectionEnabled) {
            binding!!.discountTitle.visibility = View.VISIBLE
            binding!!.discountLayout.visibility = View.VISIBLE
        } else {
            binding!!.discountTitle.visibility = View.GONE
            binding!!.discountLayout.visibility = View.GONE
        }

        requiresShipping = sdkUtility!!.getCheckoutNew().requiresShipping

        // A checkout that needs shipping shows the section's spinner and loads rates, and
        // canCheckout stays false until a rate is applied. A checkout without shipping is ready at
        // once.
        if (requiresShipping) {
            binding!!.shippingMethodLayout!!.visibility = View.VISIBLE
            binding!!.shippingProgressBar!!.visibility = View.VISIBLE
            binding!!.shippingMessageText.visibility = View.GONE
            binding!!.shippingDetailsLayout.visibility = View.GONE
            fetchShippingRates()
        } else {
            binding!!.shippingMethodLayout!!.visibility = View.GONE
            canCheckout = true
            setPlaceOrderEnabled(true)
        }

        // The checkout's lines, details and summary are redrawn last, after the shipping state is
        // set.
        loadCheckout()
    }

    /**
     * Picks the rate to apply, in this order: the rate whose handle matches the checkout's
     * selected rate (ignoring case), then the first title from the comma-separated default
     * shipping preference that appears in the list, then the first rate. With no selected rate, a
     * preference of "Express,Standard" and rates [Standard, Express] give Express. The list must
     * not be empty.
     */
    private fun getSelectedShippingRate(list: List<ShippingRate>): ShippingRate {
        val checkoutNew = sdkUtility!!.checkoutNew

        if (checkoutNew.selectedShippingRate != null) {
            for (j in list.indices) {
                if (list[j].handle.equals(checkoutNew.selectedShippingRate!!.handle, ignoreCase = true)) {
                    return list[j]
                }
            }
        }

        // Otherwise use the first default shipping title from preferences that matches
        val selectedName = alertHelper!!.getString(applicationContext, packageName, getString(R.string.tag_default_shipping), "")
        if (!TextUtils.isEmpty(selectedName)) {
            try {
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
        return list[0]
    }

    /**
     * Loads rates with RemoveLineItemTask's list action and the checkout's order details bundle;
     * the result is cast to a list of rates. A non-empty list applies the chosen rate and enables
     * checkout. An empty list or a failure disables checkout and shows the no-shipping message.
     * When offline, it disables checkout and shows a retrying error dialog.
     */
    private fun fetchShippingRates(calculateOfferApply: Boolean = false) {
        if (connectionHelper.isConnected()) {
            val orderDetailsFromCheckOut = sdkUtility!!.orderDetailsFromCheckOut

            RemoveLineItemTask(-1, null, applicationContext, getString(R.string.list), orderDetailsFromCheckOut,
                object : TaskCallback {
                    override fun onTaskCompleted(data: Any) {
                        var hasShippingRates = false
                        val list = data as List<ShippingRate>
                        if (list.isNotEmpty()) {
                            hasShippingRates = true

                            binding!!.shippingSectionLayout!!.visibility = View.VISIBLE

                            applyCheckoutDetails(getSelectedShippingRate(list), calculateOfferApply)
                        }
                        if (!hasShippingRates) {
                            canCheckout = false
                            binding!!.shippingProgressBar!!.visibility = View.GONE
                            binding!!.shippingMessageText.visibility = View.VISIBLE
                            binding!!.shippingRatesView.visibility = View.GONE
                            binding!!.shippingMessageText.text =
                                getString(R.string.msg_dont_offer_shipping_to_selected_address)
                        }

                    }

                    override fun onTaskFailed(error: Any) {
                        canCheckout = false
                        binding!!.shippingSectionLayout!!.visibility = View.VISIBLE
                        binding!!.shippingProgressBar!!.visibility = View.GONE
                        binding!!.shippingMessageText.visibility = View.VISIBLE
                        binding!!.shippingRatesView.visibility = View.GONE

                        binding!!.shippingMessageText.text = getString(R.string.msg_dont_offer_shipping_to_selected_address)
                        if (!connectionHelper.isConnected()) {
                            showErrorDialog(getString(R.string.check_internet))
                        }
                    }
                }).start()
        } else {
            canCheckout = false
            showErrorDialog(getString(R.string.check_internet))
        }
    }

    /**
     * Opens the saved-address list for shipping or billing, pre-selecting the current address of
     * that type. The bundle flags tell the list which screen called it, whether to validate, and
     * whether this is a buy-now checkout.
     */
    fun selectAddressType(address_type: String, shouldValidate: Boolean) {
        val addressListFragment = AddressListFragment()

        val bundle = Bundle()
        if (!TextUtils.isEmpty(guestEmail)) {
            bundle.putString(
                getString(R.string.guest_email),
                guestEmail
            )
        }

        if (address_type == "billing_address") {
            if (billingAddress != null) {
                bundle.putParcelable(getString(R.string.selected_address), billingAddress!!)
            }
        } else {
            if (shippingAddress != null) {
                bundle.putParcelable(getString(R.string.selected_address), shippingAddress!!)
            }
        }

        // The address form asks for an email only when a customer accounts setting exists, it is not the
        // "required" placeholder, and no user or customer is signed in.
        if (!TextUtils.isEmpty(customerAccounts) &&
            !customerAccounts.equals(getString(R.string.required)) &&
            !Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() == null
        ) {
            bundle.putBoolean("add_email", true)
        }

        bundle.putString("source_screen", "checkout_single_page")
        bundle.putString("address_type", address_type)
        bundle.putBoolean("address_validation", shouldValidate)
        bundle.putBoolean("is_from_buy_now", isFromBuyNow)
        addressListFragment.arguments = bundle
        addressListFragment.show(supportFragmentManager, addressListFragment.tag)
    }

    /**
     * Opens the sheet listing payment options, tagged with the checkout credit card page as its
     * source screen.
     */
    fun showCreditCardPage() {
        val creditFragment = CreditCardFragment()
        val bundle = Bundle()
        bundle.putString("source_screen", "checkout_credit_card_page")
        creditFragment.arguments = bundle
        creditFragment.show(supportFragmentManager, creditFragment.tag)
    }

    /**
     * Opens the card entry sheet. A non-empty details value is card JSON already entered; it is
     * passed as card_data to pre-fill the sheet.
     */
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
        if (!TextUtils.isEmpty(details))
            bundle.putString("card_data", details)
        cardFragment.arguments = bundle
        cardFragment.show(supportFragmentManager, cardFragment.tag)
    }

    /**
     * Shows a non-cancelable error whose OK button retries. When online, it reruns
     * refreshAddressView, which recreates or updates the checkout; when offline, it shows itself
     * again, so the dialog keeps returning until the connection is back. A failure to show it is
     * reported through ErrorReportTask.
     */
    private fun showErrorDialog(errorMessage: String) {
        try {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_update_cart_alert))
            builder.setCancelable(false)
            builder.setMessage(errorMessage)
            builder.setPositiveButton(getString(R.string.Ok)) { dialog, id ->
                if (connectionHelper.isConnected()) {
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
            ErrorReportTask(
                applicationContext,
                e,
                ApiKeys.ERROR_REPORT_KEY,
                ApiKeys.ERROR_REPORT_TOKEN,
                javaClass.simpleName
            ).execute()
        }

    }

    // ==================== SHIPPING ====================

    private fun fetchShippingCharge(shippingRate: ShippingRate, singleCharge: Boolean = false) {
        // Sets the chosen rate on the checkout with RemoveLineItemTask's set_shipping_charge
        // action. On success, the coupon row is re-enabled, a pending offer flag is cleared, the
        // rate title and charge are shown, and the summary and checkout views are refreshed.
        // singleCharge is true when there was no choice of rates, and then no selection analytics
        // are sent.
        RemoveLineItemTask(-1, null, applicationContext,
            getString(R.string.set_shipping_charge), shippingRate,
            object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    setCouponEnabled(true)
                    if (isOffersVisible()) setOffersEnabled(false)

                    binding!!.shippingSummaryLayout.visibility

                    if (!singleCharge) {
                        analyticsTracker.sendSelectedShippingAnalytics(
                            this@SinglePageCheckoutActivity.applicationContext,
                            shippingRate, paymentAmount)
                    }

                    binding!!.progressBar!!.visibility = View.GONE
                    binding!!.shippingChargeText.visibility = View.GONE
                    binding!!.shippingRateText.visibility = View.GONE
                    binding!!.shippingRateLayout.visibility = View.GONE
                    binding!!.shippingLoader.visibility = View.VISIBLE

                    try {
                        binding!!.shippingLoader.visibility = View.GONE
                        binding!!.shippingDetailsLayout!!.visibility = View.VISIBLE
                        binding!!.shippingRateLayout.visibility = View.VISIBLE
                        binding!!.shippingRateText.visibility = View.VISIBLE
                        binding!!.shippingRateText.text = shippingRate.title
                        binding!!.shippingChargeText.visibility = View.VISIBLE

                        // compareTo is used rather than equals, so a zero price of any scale
                        // counts as free.
                        if (shippingRate.price
                                .compareTo(BigDecimal(0.0)) == 0) {
                            binding!!.shippingChargeText.setTextColor(
                                ContextCompat.getColor(
                                    this@SinglePageCheckoutActivity.applicationContext,
                                    R.color.green))
                            binding!!.shippingChargeText.text =
                                getString(R.string.label_free)
                        } else {
                            // A paid rate shows its price and refreshes the payment options; a free
                            // rate only shows the green "free" label.
                            binding!!.shippingChargeText.text = analyticsTracker.formatPrice(shippingRate.price)
                            refreshPaymentOptions()
                        }
                        // The coupon row reappears, subject to its config flag, once the charge is
                        // set.
                        updateCouponSection(true)
                        refreshCartSummary()
                        updatePaymentSection()
                    } catch (e: Exception) {}
                }

                override fun onTaskFailed(response: Any) {
                    // A failure only stops the loaders and shows the rate title again.
                    binding!!.shippingLoader.visibility = View.GONE
                    binding!!.progressBar!!.visibility = View.GONE
                    binding!!.shippingRateText.visibility = View.VISIBLE
                }
            }).start()
    }

    // ==================== ADDRESS ====================

    private fun showShippingAddress(shippingAddress: AddressModel?) {
        // Builds the block as: company on its own line when present, then address1, optional
        // address2, city with optional state, an optional " - " pincode, the country, and the
        // mobile number on the next line. A null address hides the block.
        try {
            if (shippingAddress != null) {
                var addrText = ""
                if (!TextUtils.isEmpty(shippingAddress.company))
                    addrText += shippingAddress.company
                if (!TextUtils.isEmpty(addrText)) addrText += "\n"
                addrText += shippingAddress.address1
                if (!TextUtils.isEmpty(shippingAddress.address2))
                    addrText += ", " + shippingAddress.address2
                val cityLine: String = if (!TextUtils.isEmpty(shippingAddress.state))
                    shippingAddress.city + ", " + shippingAddress.state
                else
                    shippingAddress.city
                addrText += ", $cityLine"
                if (!TextUtils.isEmpty(shippingAddress.pincode))
                    addrText += " - " + shippingAddress.pincode
                addrText += ", " + shippingAddress.country
                if (!TextUtils.isEmpty(shippingAddress.mobile))
                    // trimIndent drops the leading blank line, the blank trailing line and the
                    // shared indent, leaving one line break followed by the number.
                    addrText += ("\n\n     " + shippingAddress.mobile + "\n     ").trimIndent()

                binding!!.shippingAddressText!!.text = addrText
                binding!!.shippingNameText.text =
                    shippingAddress.first_name + " " + shippingAddress.last_name
            } else {
                binding!!.shippingAddressLayout.visibility = View.GONE
            }
        } catch (e: Exception) {}
    }

    private fun showBillingAddress(billingAddress: AddressModel?) {
        // Uses the same layout as the shipping block, written to the billing fields, and makes the
        // name line visible. A null address changes nothing.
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
                binding!!.billingNameText.visibility = View.VISIBLE
            } catch (e: Exception) {}
        }
    }

    // ==================== ACTIVITY RESULTS ====================

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        // Handles the results of login (201) and registration (202), each only when the result
        // carries 10 under its key, of the e-mail screen, and of the payment container
        // (REQ_CREDIT_CARD). Any exception hides the loading overlay and is reported.
        try {
            AppLogger.log(
                "SinglePageCheckoutActivityonActivityResult-requestCode-$requestCode")
            var orderId: String? = ""

            when {
                // After a login or a registration the guest e-mail is dropped, so the signed-in
                // customer's address and label load instead.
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
                // A returned e-mail becomes the guest e-mail and is shown on the signed-in label.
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
                requestCode == REQ_CREDIT_CARD -> {
                    // The container's answer is used only when AddressListFragment.isEnabled()
                    // returns true.
                    if (data != null && AddressListFragment.isEnabled()) {
                        if (data.hasExtra("orderId")) orderId = data.getStringExtra("orderId")
                        // An empty id, or one starting with "0" such as the "0" that
                        // openPaymentCheckout sends out, counts as no order. The cart is then
                        // refreshed with CartTask behind an overlay before anything else.
                        if (TextUtils.isEmpty(orderId) || orderId!!.startsWith("0")) {
                            // No valid order id returned
                            binding!!.loadingOverlay.visibility = View.VISIBLE
                            CartTask(-1, null, applicationContext, null, false, "",
                                object : TaskCallback {
                                    override fun onTaskCompleted(response: Any) {
                                        binding!!.loadingOverlay.visibility = View.GONE
                                        sdkUtility = SDKUtility.getInstance(applicationContext)
                                        // The static session is reset only when neither a local
                                        // discount nor a session exists.
                                        if (sdkUtility?.getLocalDiscount() == null &&
                                            Checkout.session == null) {
                                            Checkout.reset()
                                        }
                                        updatePaymentSection()
                                        // When the container returned a url extra, the web
                                        // checkout screen opens with an "Other" payment model and
                                        // this method returns; otherwise the shipping area shows
                                        // progress and the gift card section is shown.
                                        if (data != null && data.hasExtra("url")) {
                                            try {
                                                val intent = Intent(applicationContext,
                                                    OnePageCheckoutActivity::class.java).apply {
                                                    putExtra("payment_amount", paymentAmount)
                                                    val integrationList = integrations
                                                    if (integrationList != null && integrationList.size > 0) {
                                                        putExtra(getString(R.string.integrations), integrationList)
                                                    }
                                                    val paymentModel = PaymentOptionsModel().apply {
                                                        name = "Other"; id = "other"
                                                    }
                                                    val fcBundle = Bundle().apply {
                                                        putParcelable(getString(R.string.tag_payment_model), paymentModel)
                                                        putBoolean(getString(R.string.tag_is_from_buy_now),
                                                            isFromBuyNow)
                                                    }
                                                    putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
                                                    putExtra(getString(R.string.type), "checkout_type_webview")
                                                    putExtra("EXTRA", fcBundle)
                                                }
                                                startActivity(intent)
                                                overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
                                                return
                                            } catch (e: Exception) {}
                                        }
                                        binding!!.progressBar!!.visibility = View.VISIBLE
                                        binding!!.shippingRateText.visibility = View.GONE
                                        binding!!.shippingChargeText.visibility = View.GONE
                                        updateGiftCardSection(true)
                                    }
                                    // On failure, a url extra opens the same web checkout, without
                                    // first showing shipping progress.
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
                            // A valid order id opens the order screen with the payment model from
                            // the result, or with the selected one when the result has none.
                            if (data.hasExtra(getString(R.string.tag_payment_model))) {
                                fcBundle.putParcelable(getString(R.string.tag_payment_model),
                                    data.extras!!.getParcelable<PaymentOptionsModel>(getString(R.string.tag_payment_model)))
                            } else {
                                fcBundle.putParcelable(getString(R.string.tag_payment_model), selectedPaymentOption)
                            }
                            fcBundle.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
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
                ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, javaClass.simpleName).execute()
        }
    }

    /**
     * When true, onStart removes the toolbar navigation icon and hides the toolbar icon.
     */
    private var hideBackButton = false
    /**
     * E-mail of the last picked shipping address, sent to guest login tracking.
     */
    private var emailId = ""

    override fun onStart() {
        super.onStart()
        setToolbarTitle(Html.fromHtml(getString(R.string.title_checkout)))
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

    /**
     * Receives the card JSON under credit_card_details: stores it, marks card details as present,
     * shows the masked number, and wires the card block to reopen the sheet with the same data.
     * Billing defaults to the shipping address when none was chosen.
     */
    override fun onFeatureData(feature_id: String, message: String) {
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
                    // Tapping the same-as-shipping row while it is ticked opens the billing list.
                    // While it is unticked, the tap ticks it, hides the billing block, makes
                    // billing the current shipping address, and reloads shipping from the
                    // customer's default.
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
            if (billingAddress == null) {
                billingAddress = shippingAddress
            }
        }
    }

    /**
     * Takes the selections made in the sheets: a shipping rate, a shipping address, or a billing
     * address.
     */
    override fun onSelectionChanged(type: String, data: Any) {
        try {
            if (type == "selected_shipping_rate") {
                val mShippingRate = data as Checkout2.ShippingRate
                binding!!.paymentProgress.visibility
                // A picked rate is applied directly, which redraws the rates and sets the charge.
                applyCheckoutDetails(mShippingRate)
            } else if (type == "shipping_address") {
                val tempShipping = data as AddressModel
                // An address with an id replaces both shipping and billing, and one without an id
                // clears both. In either case refreshAddressView then updates or rebuilds the
                // checkout.
                if (tempShipping.id != null) {
                    shippingAddress = tempShipping
                    billingAddress = shippingAddress
                    if (shippingAddress!!.email != null) {
                        emailId = shippingAddress!!.email
                        if (!TextUtils.isEmpty(emailId)) {
                            // A non-empty address e-mail is recorded as a guest login.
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
                    // isFirstLoad is flipped first and then settled by comparing ids. A billing id
                    // equal to the shipping id keeps billing the same as shipping (true); any
                    // other id shows the separate billing block. shippingAddress is read with !!,
                    // so a shipping address must exist.
                    if (!isFirstLoad) {
                        isFirstLoad = true
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.selected)
                    } else {
                        isFirstLoad = false
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.select_box)
                    }
                    if (!billingAddress!!.id.equals(shippingAddress!!.id)) {
                        binding!!.billingAddressLayout.visibility = View.VISIBLE
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.select_box)
                        showBillingAddress(tempAddress)
                    } else {
                        isFirstLoad = true
                        binding!!.billingAddressLayout.visibility = View.GONE
                        binding!!.sameAsShippingCheckbox.setImageResource(R.drawable.selected)
                    }
                } else {
                    // A null selection clears billing.
                    billingAddress = null
                }
            }
        } catch (e: Exception) {
            e.localizedMessage
        }

    }

    override fun onResume() {
        super.onResume()
        // The helper reference is fetched again on every resume.
        sdkUtility = SDKUtility.getInstance(applicationContext)
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The grid/list toggle and search are hidden on this screen. Both items are checked first,
        // so a menu without them is left alone.
        if (menu != null && menu.findItem(R.id.action_product_grid_list_view) != null
            && menu.findItem(R.id.action_search) != null
        ) {
            menu.findItem(R.id.action_product_grid_list_view).isVisible = false
            menu.findItem(R.id.action_search).isVisible = false

            this.invalidateOptionsMenu()
        }
        return true
    }

    /**
     * With a checkout, paymentAmount becomes its paymentDue parsed as a float, so "42.50" gives
     * 42.5; without one, it keeps its last value. The item count is 1 for buy-now and otherwise
     * the cart size, and the plural string is used only above one. Any failure leaves the labels
     * as they were.
     */
    fun updateCartSummary() {
        try {
            val sdkManager = SDKUtility.getInstance(applicationContext)
            val count: Int
            if (sdkManager.checkoutNew != null) {
                val mCheckoutNew = sdkManager.checkoutNew
                count = if (isFromBuyNow) {
                    1
                } else {
                    appDataHandler!!.cartItems.size
                }
                paymentAmount = java.lang.Float.parseFloat(mCheckoutNew.paymentDue)
            } else {
                // For buy-now checkouts the count is always 1, whatever the cart list
                // holds.
                if (isFromBuyNow) {
                    appDataHandler!!.cartItem
                    count = 1
                } else {
                    count = appDataHandler!!.cartItems.size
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
            binding!!.totalPriceText.text = analyticsTracker.formatPrice(java.lang.Float.toString(paymentAmount))
        } catch (e: Exception) {

        }

    }

    /**
     * Sums the local cart into paymentAmount and sets the item count. A plain product adds
     * quantity × variant price, for example 2 × 10 = 20; with a line_item_discounted_amount, it
     * instead adds the original (or current) line price less quantity × that amount. A product
     * with a type adds only its hidden price × quantity to mOriginalPrice.
     */
    fun calculateTotal() {
        var itemsInCart = ArrayList<ShoppingCartItem>()
        try {
            if (isFromBuyNow) {
                val mItem = appDataHandler!!.cartItem
                itemsInCart.add(mItem)
            } else {
                itemsInCart = appDataHandler!!.cartItems
            }
            val utility = Utility.getInstance(applicationContext)

            var mFinalPrice = 0f
            var mOriginalPrice = 0f
            var mDiscountAmount = 0f
            val cartCount = itemsInCart.size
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
                        mFinalPrice = itemsInCart[i].quantity.toFloat() * mVariant.price

                        // The original price counts only when it is positive and above the current
                        // price; otherwise the current price is used.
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
                                        mDiscountAmount = mShoppingCartItem.quantity.toFloat() * amountFloat
                                    }
                                }
                            } catch (e: Exception) {
                            }

                        }
                    } else {
                        if (mProduct.hiddenProductPrice != null && mShoppingCartItem.quantity > 0) {
                            val amount = mProduct.hiddenProductPrice
                            if (!TextUtils.isEmpty(amount) && mShoppingCartItem.quantity > 0) {
                                val amountFloat = java.lang.Float.parseFloat(amount!!)
                                mOriginalPrice += amountFloat * mShoppingCartItem.quantity.toFloat()
                            }
                        }
                    }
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

    /** The same summary as updateCartSummary, under the name its other callers use. */
    fun refreshCartSummary() {
        updateCartSummary()
    }

    /**
     * A signed-in customer hides the login layout and reads "signed in as" with the customer's
     * name. For others, the guest label described below is set, and tapping it does nothing.
     */
    fun updateSignedInLabel() {
        try {
            if (Utility.getInstance(applicationContext).IsUserLoggedIn() && SDKUtility.getCustomer() != null) {
                binding!!.loginLayout.visibility = View.GONE
                binding!!.signedInText.text = getString(R.string.signed_in_as) + " " + SDKUtility.getCustomer().name
                binding!!.signedInText.visibility = View.VISIBLE
            } else {
                // For a signed-out user, the guest label depends on whether customerAccounts contains
                // the localized optional or disabled text. If it contains neither, the label is
                // left unchanged.
                if (!TextUtils.isEmpty(customerAccounts) && customerAccounts!!.contains(
                        getString(R.string.optional)
                    )
                ) {
                    binding!!.loginLayout.visibility = View.VISIBLE
                    binding!!.signedInText.text =
                        getString(R.string.or) + " " + getString(R.string.title_checkout_as_guest)
                } else if (!TextUtils.isEmpty(customerAccounts) && customerAccounts!!.contains(getString(R.string.disabled))) {
                    binding!!.signedInText.text = getString(R.string.title_checkout_as_guest)
                }
                binding!!.signedInText.setOnClickListener { view -> ignoreClick(view) }
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Copies an AddressModel into the checkout's address type field by field. null stays null, and
     * the e-mail is not carried over.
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

    /**
     * Pays by card: the stored card JSON becomes a CreditCard serialised by Gson, and ServiceTask
     * sends it with the add tag and a billing address. Any missing card field makes the conversion
     * throw inside the try, which leaves modelJson null.
     */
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

            val card = CreditCard(number!!, firstName!!, lastName!!, expireMonth!!, expireYear!!, verificationCode!!)
            val gson = Gson()
            modelJson = gson.toJson(card)
        } catch (e: Exception) {

        }

        val mDataBundle = Bundle()
        mDataBundle.putString("TAG", getString(R.string.add))
        mDataBundle.putString(getString(R.string.tag_model_json), modelJson)
        // Marks a payment as in flight and swaps the button for a progress view before the task
        // starts.
        isAddressSelected = true
        binding!!.paymentButton.visibility = View.INVISIBLE
        binding!!.paymentProgress.visibility = View.VISIBLE
        // The billing address is the checkout's own unless a separate one was chosen (isFirstLoad
        // false).
        var mBillingAddress: Checkout2.CheckoutAddress? = SDKUtility.getInstance(applicationContext).checkoutNew.billingAddress
        if (!isFirstLoad) {
            if (billingAddress != null) mBillingAddress = toCheckoutAddress(billingAddress)
        }
        val mServiceCallback = object : TaskCallback {
            // Success clears the in-flight flag and redraws; the order outcome is not read here.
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

            override fun onTaskFailed(response: Any) {
                // An ApiError carries either a 3-D Secure url or a checkout id to continue with;
                // any other response is treated as a failure.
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

    /**
     * Finishes a card payment for the ApiError's checkout id with CreditCardPaymentTask. Both
     * callbacks treat the response the same way: an ApiError goes to applyOrderResponse, a String
     * is shown as the failure, and any other type only hides the progress layout.
     */
    private fun startCreditCardPayment(paymentResponse: Any) {
        val orderResponse: ApiError = paymentResponse as ApiError
        val creditCard = CreditCardPaymentTask(
            this,
            orderResponse.checkoutId,
            getString(R.string.credit_card),
            object : TaskCallback {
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

    /**
     * Hides the progress layout and shows non-empty failure text in a dialog. It always records a
     * Credit Card Payment Failed event, whose message is empty when there was no text.
     */
    private fun showPaymentFailed(failure: Any?) {
        isLoading = false
        binding!!.contentLayout.setVisibility(View.VISIBLE)
        binding!!.progressLayout.setVisibility(View.INVISIBLE)

        var reason = ""
        if (failure != null && !TextUtils.isEmpty(failure.toString())) {
            reason = failure.toString()
            val message = failure.toString()
            showDialogWithMessage(message)
        }

        val noteInfo = LinkedHashMap<String, Any>()
        noteInfo["Message"] = reason
        noteInfo["Type"] = "Shopify Validation"
        analyticsTracker.trackEvent("Credit Card Payment Failed", noteInfo)
    }

    /**
     * Opens the web checkout screen for the selected payment option after recording the checkout
     * event.
     */
    private fun openWebviewCheckout() {
        val intent = Intent(this, OnePageCheckoutActivity::class.java)
        intent.putExtra("payment_amount", paymentAmount)

        val extras = Bundle()
        AppConfig.isFromBuyNow = isFromBuyNow

        analyticsTracker.trackCheckout(sdkUtility!!.getCheckoutNew().id, selectedPaymentOption)

        extras.putParcelable(
            getString(R.string.tag_payment_model),
            selectedPaymentOption
        )
        extras.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
        intent.putExtra(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
        intent.putExtra(getString(R.string.type), "checkout_type_webview")
        intent.putExtra("EXTRA", extras)

        startActivity(intent)
        overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    /**
     * Shows a non-cancelable dialog with the cart alert title and a single OK button; any failure
     * to show it is ignored.
     */
    fun showDialogWithMessage(message: String) {
        try {
            AppLogger.log("SinglePageCheckoutActivityshowDialogWithMessage")
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_update_cart_alert))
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
     * Builds the local summary rows from the cart: the subtotal, then a row for linked and hidden
     * products when its amount is positive, then the discount, then tax when the cart has some. An
     * empty cart gives only a subtotal of 0 and a discount of 0. An outer failure is reported and
     * returns null, which callers treat as no summary.
     */
    fun buildOrderSummaryItems(isBuyNow: Boolean, context: Context): ArrayList<OrderDetailsItemModel>? {
        try {
            var cartItems: ArrayList<ShoppingCartItem>? = ArrayList()
            if (isBuyNow) {
                cartItems!!.add(appDataHandler!!.getCartItem())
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
            if (cartItems == null || cartItems.size <= 0) {
                subTotalItem.setAmount(0f)
                discountItem.setAmount(0f)
                orderSummaryItems.add(subTotalItem)
                orderSummaryItems.add(discountItem)
                return orderSummaryItems
            }

            // The discount starts from the static session's amount when that session is
            // applicable.
            var discountAmount = 0f
            if (Checkout.getSession() != null) {
                val applicable = Checkout.getSession().applicable
                if (applicable) {
                    discountAmount = Checkout.getSession().amount.toFloat()
                }
            }

            var cost = 0f
            var hidden = 0f

            val utility = Utility.getInstance(applicationContext)

            for (item in cartItems) {
                // A failing item is reported and the remaining items are still counted
                try {
                    // For each item, lineCost is quantity × price, and lineStrikeAmount is
                    // quantity × the original price when that price is higher.
                    val product = item.getProduct()
                    var lineCost = 0f
                    var lineStrikeAmount = 0f
                    var lineDiscount = 0f
                    // Products with a type count only their hidden price × quantity into the
                    // hidden row, for example 3 × 2.5 = 7.5.
                    if (product.getProduct_type() != null) {
                        if (product.getHiddenProductPrice() != null && item.getQuantity() > 0) {
                            val hiddenProductPrice = product.getHiddenProductPrice()
                            if (!TextUtils.isEmpty(hiddenProductPrice)) {
                                if (item.getQuantity() > 0) {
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
                        // Worked: quantity 2 at a price of 8 with an original price of 10 gives a
                        // cost of 16 and a strike amount of 20.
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
                                        // excludeProperties is a single attribute name, compared
                                        // case-insensitively with each key; attributes with a
                                        // matching key are left out.
                                        if (!excludeProperties.equals(key, true)) {
                                            filteredAttributes[key] = value
                                        }
                                    }
                                    isFiltered = true
                                }
                            }
                            if (isFiltered) {
                                attributes = filteredAttributes
                            }

                            try {
                                // pa_linked_products is a JSON array. Each entry with a product_id
                                // and a non-null price adds price × qty to the hidden row.
                                if (attributes.containsKey("pa_linked_products")) {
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
                                        lineDiscount = item.getQuantity() * discountedAmount!!.toFloat()
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // A line item discount wins over the strike-through difference
                    if (lineDiscount > 0f) {
                        // Worked: with a strike amount of 20 and a cost of 16, the discount grows
                        // by 4, but a line discount of 1.5 on quantity 2 adds 3 instead.
                        discountAmount += lineDiscount
                    } else if (lineStrikeAmount > lineCost) {
                        discountAmount += lineStrikeAmount - lineCost
                    }
                } catch (e: Exception) {
                    val reportTask = ErrorReportTask(
                        context,
                        e,
                        ApiKeys.ERROR_REPORT_KEY,
                        ApiKeys.ERROR_REPORT_TOKEN,
                        javaClass.getSimpleName()
                    )
                    reportTask.execute()
                }
            }

            // The subtotal is the larger of the strike-through sum and the cost, and the discount
            // row makes up the difference, so a subtotal of 20 less a discount of 4 gives 16.
            if (strikeAmount > cost) {
                subTotalItem.setAmount(strikeAmount)
            } else {
                subTotalItem.setAmount(cost)
            }
            discountItem.setAmount(discountAmount)
            orderSummaryItems.add(subTotalItem)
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
                // Tax is read from the SDK cart's totalTax. A missing cart or a failure here keeps
                // the rows built so far, without tax.
                if (sdkUtility.cart != null) {
                    val totalTax: BigDecimal = sdkUtility.cart.totalTax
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
                ApiKeys.ERROR_REPORT_KEY,
                ApiKeys.ERROR_REPORT_TOKEN,
                javaClass.getSimpleName()
            )
            reportTask.execute()
            return null
        }
    }

    /**
     * Records a Guest User Login event with the e-mail and Addresses as the source; failures are
     * ignored.
     */
    fun trackGuestLogin(email: String) {
        try {
            val propMap = LinkedHashMap<String, Any>()
            propMap["email"] = email
            propMap["Source"] = "Addresses"
            analyticsTracker.trackEvent("Guest User Login", propMap)
            ensureUtility(email, "Addresses")
        } catch (e: Exception) {
        }
    }

    /**
     * Fetches the Utility instance and reports any failure through ErrorReportTask.
     */
    private fun ensureUtility(email: String, type: String) {
        try {
            Utility.getInstance(this)
        } catch (e: Exception) {
            val reportTask = ErrorReportTask(
                this,
                e,
                ApiKeys.ERROR_REPORT_KEY,
                ApiKeys.ERROR_REPORT_TOKEN,
                javaClass.getSimpleName()
            )
            reportTask.execute()
        }
    }

    /**
     * Passes the products to AppHelper.addToCart with the progress dialog. Both callbacks are
     * empty, so the result changes nothing on this screen.
     */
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
        // Leaving the screen sends the payment_polling_broadcast intent.
        sendBroadcast(Intent("payment_polling_broadcast"))
    }

    override fun onBackPressed() {
        // Back does nothing while progressLayout is visible.
        if (binding!!.progressLayout.getVisibility() == View.GONE || binding!!.progressLayout.getVisibility() == View.INVISIBLE) {
            super.onBackPressed()
        }
    }

    // ==================== SECTIONS ====================

    /** Re-reads the shipping rates when the checkout ships (after an offer changed the checkout). */
    private fun updateShippingSection() {
        if (sdkUtility!!.checkoutNew != null && sdkUtility!!.checkoutNew.requiresShipping) {
            fetchShippingRates()
        }
    }

    /** Redraws lines, summary and totals from the checkout. */
    private fun updatePaymentSection() {
        loadCheckout()
    }

    /**
     * Redraws the checkout rows, then the count and the total.
     */
    private fun updateTotals() {
        displayOrderDetails()
        refreshCartSummary()
    }

    /**
     * Called after the guest address lookup. It redraws from the address, which also creates or
     * updates the checkout.
     */
    private fun updateOrderSummary() {
        refreshAddressView()
    }

    /** Shows the checkout's rates with the chosen one and sets it on the checkout. */
    private fun applyCheckoutDetails(rate: ShippingRate, calculateOfferApply: Boolean = false) {
        binding!!.shippingProgressBar!!.visibility = View.GONE
        binding!!.shippingMessageText.visibility = View.GONE
        // Rates come from the checkout's rate info. When there is none, the list is empty and only
        // the given rate is charged.
        val rates = sdkUtility!!.checkoutNew.shippingRateInfo?.shippingRates.orEmpty()
        val ratesView = binding!!.shippingRatesView as ViewGroup
        ratesView.removeAllViews()
        for (each in rates) {
            val row = layoutInflater.inflate(R.layout.order_details_item, ratesView, false)
            row.findViewById<TextView>(R.id.order_details_item_name_textview).text =
                (if (each.handle == rate.handle) "\u2713 " else "") + each.title
            row.findViewById<TextView>(R.id.order_details_item_value_textview).text = analyticsTracker.formatPrice(each.price)
            row.setOnClickListener { onSelectionChanged("selected_shipping_rate", each) }
            ratesView.addView(row)
        }
        // The rate list shows only when there is a choice; with one rate, fetchShippingCharge gets
        // singleCharge true.
        ratesView.visibility = if (rates.size > 1) View.VISIBLE else View.GONE
        fetchShippingCharge(rate, rates.size <= 1)
        // Checkout is enabled before the charge request completes.
        canCheckout = true
        setPlaceOrderEnabled(true)
    }

    private fun setCouponEnabled(enabled: Boolean = true) {
        // Enables or disables taps on the coupon row; with no argument, the row is enabled.
        binding!!.layoutCouponCode.isEnabled = enabled
    }

    /** An offer change in flight (coupon or gift card being applied or removed). */
    private fun isOffersVisible(): Boolean = isOffersApplied

    private fun setOffersEnabled(enabled: Boolean) {
        // Writes isOffersApplied, which stores the value in isRemoving.
        isOffersApplied = enabled
    }

    /** After the checkout was placed: on to the checkout's sections; after a shipping charge: the coupon entry. */
    private fun updateCouponSection(shippingCharged: Boolean) {
        // fetchShippingCharge passes true and a successful placeOrder passes false.
        if (shippingCharged) {
            binding!!.couponLayout.visibility = if (couponSectionEnabled) View.VISIBLE else View.GONE
        } else {
            setupCheckoutUi(false)
        }
    }

    private fun updateOffersSection(show: Boolean) {
        // The offers block shows only when asked to and when at least one of the coupon and gift
        // card sections is configured on; the gift card section follows its own flag.
        binding!!.offersSection.visibility = if (show && (couponSectionEnabled || giftCardSectionEnabled)) View.VISIBLE else View.GONE
        updateGiftCardSection(show)
    }

    private fun updateGiftCardSection(show: Boolean) {
        // The gift card section shows only when asked to and when the gift card config flag is on.
        binding!!.giftCardSection.visibility = if (show && giftCardSectionEnabled) View.VISIBLE else View.GONE
    }

    /** The payment options beside the card: the checkout's web page (when it has one) and those the store names. */
    private fun refreshPaymentOptions() {
        val checkout = sdkUtility!!.checkoutNew
        val options = checkout.availableOptions.options
        // The web option is added at most once, identified by the id "other", and only when the
        // checkout has a web URL. It is appended to the checkout's own options list.
        if (!TextUtils.isEmpty(checkout.webUrl) && options.none { it is PaymentOptionsModel && it.id == "other" }) {
            options.add(PaymentOptionsModel().apply { id = "other"; name = getString(R.string.pay_on_web) })
        }
        // The payment options row hides when the checkout offers no options at all.
        binding!!.layoutCheckoutOption.visibility = if (options.size > 0) View.VISIBLE else View.GONE
    }

    /** The way of paying picked in the payment options sheet; the card asks for its details. */
    fun selectPaymentOption(option: PaymentOptionsModel) {
        selectedPaymentOption = option
        // This comparison is case-sensitive, unlike the one in startCheckout. A card choice opens
        // the card sheet right away.
        isCreditCardSelected = option.id == getString(R.string.credit_card)
        binding!!.layoutCreditCard.visibility = if (isCreditCardSelected) View.VISIBLE else View.GONE
        binding!!.txtCreditCardTitle!!.visibility = binding!!.layoutCreditCard.visibility
        binding!!.paymentInfoTextView.text = if (isCreditCardSelected) getString(R.string.add_payment_info) else option.name
        if (isCreditCardSelected) showCardDetails("")
    }

    /** The checkout's products read from the store (for tracking), then its lines shown. */
    private fun loadProducts(products: ArrayList<ProductModel>) {
        val lines = object : TaskCallback {
            override fun onTaskCompleted(response: Any) {
                binding!!.productRecycler.visibility = View.VISIBLE
                binding!!.productRecycler.adapter = ProductListAdapter(applicationContext, sdkUtility!!.checkoutNew.lineItems)
            }

            override fun onTaskFailed(response: Any) {
                // A failed fetch draws the rows as well, so the lines appear in both cases.
                onTaskCompleted(response)
            }
        }
        AppHelper.getInstance().fetchProducts(this, products, fetchAll, false, true, lines)
    }

    /**
     * Keeps the last four digits after four asterisks, so a 16-digit number ending in 1234 shows
     * as "**** 1234". A value of four characters or fewer is shown unchanged.
     */
    private fun maskCardNumber(number: String): String =
        if (number.length > 4) "**** " + number.substring(number.length - 4) else number

    /**
     * Click handler that does nothing, set on the guest label.
     */
    private fun ignoreClick(view: View) {
    }

    /**
     * Hides the progress layout, which also lets back navigation work again.
     */
    override fun hideLoading() {
        binding!!.progressLayout.visibility = View.GONE
    }

    // ==================== PAYMENT RESULTS ====================

    /** The card payment came back unfinished: a 3-D Secure page to show, or a payment to follow. */
    private fun handleResponse(apiError: ApiError) {
        // Restores the payment button. A url takes precedence over a checkout id, and with
        // neither, the generic payment failed text is shown.
        isAddressSelected = false
        binding!!.paymentButton.visibility = View.VISIBLE
        binding!!.paymentProgress.visibility = View.INVISIBLE
        if (!TextUtils.isEmpty(apiError.url)) {
            open3dSecure(apiError)
        } else if (!TextUtils.isEmpty(apiError.checkoutId)) {
            startCreditCardPayment(apiError)
        } else {
            showPaymentFailed(getString(R.string.payment_failed))
        }
    }

    private fun handleError(response: Any) {
        // Restores the payment button and shows the response as the failure.
        isAddressSelected = false
        binding!!.paymentButton.visibility = View.VISIBLE
        binding!!.paymentProgress.visibility = View.INVISIBLE
        showPaymentFailed(response)
    }

    /** The payment's outcome: a 3-D Secure page, the placed order's thank-you page, or the failure. */
    private fun applyOrderResponse(apiError: ApiError) {
        // A url opens 3-D Secure. An order id opens the order screen with the selected option, the
        // buy-now flag and the amount. Neither shows the generic failure.
        if (!TextUtils.isEmpty(apiError.url)) {
            open3dSecure(apiError)
        } else if (!TextUtils.isEmpty(apiError.orderId)) {
            val extras = Bundle()
            extras.putParcelable(getString(R.string.tag_payment_model), selectedPaymentOption)
            extras.putBoolean(getString(R.string.tag_is_from_buy_now), isFromBuyNow)
            // the placed order as the buyer knows it (its name), else its id
            extras.putString("orderId", sdkUtility!!.checkoutNew?.orderName ?: apiError.orderId)
            val intent = Intent(applicationContext, OnePageCheckoutActivity::class.java)
            intent.putExtra("payment_amount", paymentAmount)
            intent.putExtra("EXTRA", extras)
            startActivity(intent)
            overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
        } else {
            showPaymentFailed(getString(R.string.payment_failed))
        }
    }

    /**
     * These interface callbacks are left empty on this screen.
     */
    override fun changeTab(featureId: String, action: String) {
    }

    override fun onUserLoggedOut() {
    }

    override fun openFeature(appFeatureId: String, source: String, model: ConfigModel) {
    }

    override fun updateTitle(subTitle: String, title: String) {
    }

    override fun onActionResult(id: String, bundle: Bundle) {
    }

    override fun onConfigReceived(appFeatureId: String, message: String, configModel: ConfigModel) {
    }

    override fun onSessionStart() {
    }

    override fun onSessionEnd() {
    }

    /**
     * Draws the checkout's OrderLineItems as the horizontal order row. All rows share one view
     * type and one layout.
     */
    class ProductListAdapter(mContext: Context, productList: List<OrderLineItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var halfScreenWidth: Int = 0
        private val itemViewType = 1
        private val context: Context = mContext
        private val productList: List<OrderLineItem> = productList
        private val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance(mContext.applicationContext)

        init {
            halfScreenWidth = (analyticsTracker.getScreenWidth() / 2)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.shopping_cart_item_checkout_new, viewGroup, false)
            return ProductViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            // Every position reports the same view type, so every row is bound.
            if (getItemViewType(i) == itemViewType) {
                val recyclerViewHolder = viewHolder as ProductViewHolder
                recyclerViewHolder.bindCartItem(productList[i], i, context)
            }
        }

        override fun getItemCount(): Int {
            // An empty list gives no rows.
            return if (productList != null && productList.size > 0) productList.size else 0
        }

        override fun getItemViewType(position: Int): Int {
            return itemViewType
        }

        inner class ProductViewHolder(cartViewHolder: View) : RecyclerView.ViewHolder(cartViewHolder) {

            private val cartView: View = cartViewHolder

            fun bindCartItem(item: OrderLineItem, position: Int, context: Context) {
                // Each row is sized to 70 percent of the screen width, for example 756 pixels on a
                // screen 1080 pixels wide.
                cartView.layoutParams.width = (analyticsTracker.getScreenWidth() * 0.7).roundToInt()
                val productImage: ImageInfo? = item.image
                // Without an image source, the row shows the no-image icon on a grey background
                // and hides the image progress.
                if (productImage != null && !TextUtils.isEmpty(productImage.src)) {
                    try {
                        ActionUtils.loadImage(this@ProductListAdapter.context, itemView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image), productImage.src, itemView.findViewById(AppIds.LoadingIds.imgView_product_image_pb) as DotProgressBar)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setBackgroundColor(this@ProductListAdapter.context.resources.getColor(R.color.image_background_gray))
                    cartView.findViewById<DotProgressBar>(AppIds.LoadingIds.imgView_product_image_pb).visibility = View.GONE
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setImageResource(R.drawable.icon_product_no_image)
                }

                if (!TextUtils.isEmpty(item.title)) {
                    // Titles may hold HTML and are rendered through Html.fromHtml.
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = Html.fromHtml(item.title)
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = ""
                }

                val productPriceValue = item.price.toFloat()
                if (productPriceValue > 0) {
                    // A line with discount allocations shows its price struck through, followed by
                    // a per-unit offer price: the price less the first allocation divided by the
                    // quantity, for example 20 - 6 / 3 = 18. The first discount application's
                    // title, when present, appears as the discount label.
                    if (item.discountAllocations != null && item.discountAllocations.size > 0) {
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).visibility = View.VISIBLE
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).paintFlags = cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_original_price).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                        val offer_price = productPriceValue - ((item.discountAllocations[0].amount.toFloat()) / (item.quantity))
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(offer_price.toString())
                        if (item.discountAllocations[0].discountApplications != null && item.discountAllocations[0].discountApplications.size > 0) {
                            if (item.discountAllocations[0].discountApplications[0].title != null) {
                                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).visibility = View.VISIBLE
                                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).text = item.discountAllocations[0].discountApplications[0].title
                            }
                        }
                    } else {
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                        cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                    }
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                }

                // The variant title is hidden when it is empty or equal to the default title
                // string.
                if (item.variantTitle.length > 0 && !item.variantTitle.equals(context.resources.getString(R.string.default_title_value), ignoreCase = false)) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).text = item.variantTitle
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.GONE
                }

            }
        }
    }

    /**
     * Draws the stored cart items before a checkout exists, using the same row layout and width as
     * ProductListAdapter.
     */
    class ShoppingCartAdapter(mContext: Context, mShoppingCartItems: ArrayList<ShoppingCartItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val itemViewType = 1
        private val context: Context = mContext
        private val shoppingCartItems: ArrayList<ShoppingCartItem> = mShoppingCartItems
        private val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance(mContext.applicationContext)
        private var halfScreenWidth: Int = analyticsTracker.getScreenWidth() / 2

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.shopping_cart_item_checkout_new, parent, false)
            return ShoppingCartViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            if (getItemViewType(position) == itemViewType) {
                val recyclerViewHolder = viewHolder as ShoppingCartViewHolder
                recyclerViewHolder.bindCartItem(shoppingCartItems[position], position, context)
            }
        }

        override fun getItemCount(): Int {
            return if (shoppingCartItems != null && shoppingCartItems.size > 0) shoppingCartItems.size else 0
        }

        override fun getItemViewType(position: Int): Int {
            return itemViewType
        }

        inner class ShoppingCartViewHolder(cartViewHolder: View) : RecyclerView.ViewHolder(cartViewHolder) {

            private val cartView: View = cartViewHolder

            fun bindCartItem(item: ShoppingCartItem, position: Int, context: Context) {
                cartView.layoutParams.width = (analyticsTracker.getScreenWidth() * 0.7).roundToInt()
                val variantId = item.variant_id
                val productInfo = item.product
                // The image is chosen in steps. First, the first image of the variant matching the
                // item's variant id (the last matching variant wins) is looked up in the product
                // images by image id. Without a variant image, the first product image is used. If
                // the id lookup finds nothing, a product image without a type whose URL ends in
                // the same file name is used.
                if (productInfo.imageInfoList != null && productInfo.imageInfoList.size > 0) {
                    var imageId = ""
                    var matchImageVar: ImageInfo? = null
                    var productImage: ImageInfo? = null
                    val variants = productInfo.variantList
                    if (variants != null && variants.size > 0) {
                        for (variant in variants) {
                            if (!TextUtils.isEmpty(variant.variants_Id) && !TextUtils.isEmpty(variantId) && variantId.equals(variant.variants_Id, ignoreCase = true)) {
                                if (variant.imageInfoArrayList != null && variant.imageInfoArrayList.size > 0) {
                                    val imageList = variant.imageInfoArrayList
                                    imageId = imageList[0].imageId
                                    matchImageVar = imageList[0]
                                }
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(imageId)) {
                        for (Info in productInfo.imageInfoList) {
                            if (!TextUtils.isEmpty(Info.imageId) && Info.imageId.equals(imageId, true)) {
                                productImage = Info
                                break
                            }
                        }
                    } else {
                        productImage = productInfo.imageInfoList[0]
                    }
                    if (productImage == null && matchImageVar != null) {
                        try {
                            // The last path segments of the URLs are compared, so the same file
                            // name under different hosts or paths still matches.
                            val varImageUri = Uri.parse(matchImageVar.src).lastPathSegment
                            if (!TextUtils.isEmpty(varImageUri)) {
                                for (Info in productInfo.imageInfoList) {
                                    if (Info.type == null && varImageUri.equals(Uri.parse(Info.src).lastPathSegment,
                                            true)) {
                                        productImage = Info
                                        break
                                    }
                                }
                            }
                        } catch (ignore: Exception) {

                        }

                    }
                    if (productImage != null && !TextUtils.isEmpty(productImage.src)) {
                        try {
                            ActionUtils.loadImage(this@ShoppingCartAdapter.context, itemView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image), productImage.src, itemView.findViewById(AppIds.LoadingIds.imgView_product_image_pb) as DotProgressBar)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    } else {
                        cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setBackgroundColor(this@ShoppingCartAdapter.context.resources.getColor(R.color.image_background_gray))
                        cartView.findViewById<DotProgressBar>(AppIds.LoadingIds.imgView_product_image_pb).visibility = View.GONE
                        cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setImageResource(R.drawable.icon_product_no_image)
                    }
                } else {
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setBackgroundColor(this@ShoppingCartAdapter.context.resources.getColor(R.color.image_background_gray))
                    cartView.findViewById<DotProgressBar>(AppIds.LoadingIds.imgView_product_image_pb).visibility = View.GONE
                    cartView.findViewById<ImageView>(AppIds.LoadingIds.imgView_product_image).setImageResource(R.drawable.icon_product_no_image)
                }

                // The last variant whose id matches, ignoring case, supplies the price and the
                // title, so at least one variant must match.
                var matchingVarient: Variant? = null
                val variants = productInfo.variantList
                if (variants != null && variants.size > 0) {
                    for (variant in variants) {
                        if (!TextUtils.isEmpty(variant.variants_Id) && !TextUtils.isEmpty(variantId) && variantId.equals(
                                variant.variants_Id,
                                ignoreCase = true
                            )
                        ) {
                            matchingVarient = variant
                        }
                    }
                }
                val productPriceValue = matchingVarient!!.price
                // The cart line's discount title is URL-decoded as UTF-8 before display. Rows
                // without one leave the discount label as the layout has it.
                if (item.cartLineDetailsModel != null && item.cartLineDetailsModel.discountTile != null) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_discount).text = URLDecoder.decode(item.cartLineDetailsModel.discountTile, "utf-8")
                }
                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).visibility = View.VISIBLE
                cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_price).text = analyticsTracker.formatPrice(productPriceValue.toString())
                if (!TextUtils.isEmpty(productInfo.title)) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = Html.fromHtml(productInfo.title)
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_product_title).text = ""
                }
                // The variant title is hidden when it is empty or equal to the default title
                // string.
                if (matchingVarient.title.length > 0 && !matchingVarient.title.equals(context.resources.getString(R.string.default_title_value), ignoreCase = false)) {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.VISIBLE
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).text = matchingVarient.title
                } else {
                    cartView.findViewById<TextView>(AppIds.LoadingIds.txtView_variant_title).visibility = View.GONE
                }

            }
        }
    }
}
