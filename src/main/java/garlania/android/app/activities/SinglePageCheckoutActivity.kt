package garlania.android.app.activities

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager

import ecommerce.privaza.shopify.common.SDKUtility

import org.json.JSONObject

import privaza.android.baselib.b.AlertHelper
import privaza.android.baselib.b.AppConfig
import privaza.android.baselib.b.AppDataHandler
import privaza.android.baselib.c.FeatureListener
import privaza.android.baselib.model.AddressModel
import privaza.android.baselib.model.IntegrationsModel
import privaza.android.baselib.model.OrderDetailsItemModel
import privaza.android.baselib.model.PaymentOptionsModel

import garlania.android.app.R
import garlania.android.app.b.AppHelper
import garlania.android.app.b.AppLogger
import garlania.android.app.b.CheckoutCallback
import garlania.android.app.c.CheckoutBinding

public class SinglePageCheckoutActivity : BaseActivity(), FeatureListener, CheckoutCallback {

  private var extraFields: HashMap<String, String>? = null
  private var layoutInflater: LayoutInflater? = null
  private var sdkUtility: SDKUtility? = null
  private var appConfig: AlertHelper? = null
  private var couponApplied: Boolean = false
  private var listener: CheckoutCallback? = null
  private var shippingAddress: AddressModel? = null
  private var billingAddress: AddressModel? = null
  private var selectedPaymentOption: PaymentOptionsModel? = null
  private var creditCardJson: JSONObject? = null
  private var isCreditCardSelected: Boolean = false
  private var hasCardDetails: Boolean = false
  private var checkoutToken: String? = null
  private var couponCode: String? = null
  private var bottomSheetDialog: com.google.android.material.bottomsheet.a_2? = null
  private var alertDialog: AlertDialog? = null
  private var isAddressSelected: Boolean = false
  private var orderDetailsItems: ArrayList<OrderDetailsItemModel>? = null
  private var appHelper: AppHelper? = null
  private var isRemoving: Boolean = false
  private var isLoading: Boolean = false
  private var currencyEnabled: Boolean = false
  public var binding: CheckoutBinding? = null
    private set
  private var hasCheckout: Boolean = false
  private var canCheckout: Boolean = false
  private var isAddressSaved: Boolean = false
  private var paymentAmount: Float = 0F
  private var isGuestLogin: Boolean = false
  private var isFromBuyNow: Boolean = false
  private var appDataHandler: AppDataHandler? = null
  private var integrations: ArrayList<IntegrationsModel>? = null
  private var behaviourParams: HashMap<String, String>? = null
  private var guestEmail: String = ""
  private var isFirstLoad: Boolean = true
  private val emailRequestCode: Int = 203
  private var couponSectionEnabled: Boolean = true
  private var giftCardSectionEnabled: Boolean = true
  public var isCouponSectionEnabled: Boolean
    get() = couponSectionEnabled
    set(value) { couponSectionEnabled = value }

  public var isGiftCardSectionEnabled: Boolean
    get() = giftCardSectionEnabled
    set(value) { giftCardSectionEnabled = value }

  /**
   * Offers applied state is stored in isRemoving, so setting one changes the other.
   */
  public var isOffersApplied: Boolean
    get() = isRemoving
    set(value) { isRemoving = value }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    this.binding = DataBindingUtil.setContentView<CheckoutBinding>(this, R.layout.activity_single_page)
    val context: Context = this
    this.appDataHandler = AppDataHandler.getInstance(context)
    val intentData = getIntent()
    intentData?.let {
      this.isFromBuyNow = it.getBooleanExtra(getString(R.string.tag_is_from_buy_now), false)
      // A missing amount reads as 0.
      this.paymentAmount = it.getFloatExtra("payment_amount", 0F)
      val extras = it.getExtras()
      extras?.let {
        this.isGuestLogin = it.getBoolean(getString(R.string.is_guest_login), false)
        // An absent guest email falls back to the empty string, keeping guestEmail non-null.
        this.guestEmail = it.getString(getString(R.string.guest_email), "")
      }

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
        this.checkoutToken = it.getStringExtra(getString(R.string.is_user_loged_in))
      }
      if (it.hasExtra("payment_option_selected")) {
        this.selectedPaymentOption = it.getParcelableExtra<PaymentOptionsModel>("payment_option_selected")
        // The non-null assertion throws if the extra exists but holds null; only an id equal to
        // the credit card string turns on the card section below.
        if (this.selectedPaymentOption!!.id.equals(getString(R.string.credit_card))) {
          this.isCreditCardSelected = true
        }
      }
      this.layoutInflater = getLayoutInflater()
    }

    val binding = this.binding!!
    binding.btnMyprofileLogin.setOnClickListener { view ->
      AppLogger.log("SinglePageCheckoutActivitybtn_myprofile_login-setOnClickListener")
      val intent = Intent(applicationContext, LoginActivity::class.java)
      intent.putExtra("isFromPlaceOrder", true)
      intent.putExtra(applicationContext.getString(R.string.tag_analytics_macro_source_screen), getString(R.string.title_checkout))
      intent.putExtra("is_guest_login", false)
      // Request code 201 identifies the login result when it comes back; it differs from
      // emailRequestCode (203).
      startActivityForResult(intent, 201)
      overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    this.sdkUtility = SDKUtility.getInstance(this.applicationContext)
    this.appConfig = AlertHelper.getInstance()
    this.appHelper = AppHelper.getInstance()

    // This must follow the intent parsing, because isCreditCardSelected is only set there; the
    // card layout and its title are shown or hidden together.
    if (this.isCreditCardSelected) {
      val binding = this.binding!!
      binding.layoutCreditCard.visibility = android.view.View.VISIBLE
      val binding2 = this.binding!!
      binding2.txtCreditCardTitle!!.visibility = android.view.View.VISIBLE
    } else {
      val binding = this.binding!!
      binding.layoutCreditCard.visibility = android.view.View.GONE
      val binding2 = this.binding!!
      binding2.txtCreditCardTitle!!.visibility = android.view.View.GONE
    }

    // Login setting for checkout: required, optional or disabled
    if (!TextUtils.isEmpty(this.checkoutToken)) {
      // Required hides guest checkout so only login remains, optional shows both, and disabled
      // hides only the login button, leaving the guest layout as laid out.
      if (this.checkoutToken.equals(getString(R.string.required))) {
        val binding = this.binding!!
        binding.layoutGuestCheckout.visibility = android.view.View.GONE
        val binding2 = this.binding!!
        binding2.btnMyprofileLogin.visibility = android.view.View.VISIBLE
      } else if (this.checkoutToken.equals(getString(R.string.optional))) {
        val binding = this.binding!!
        binding.layoutGuestCheckout.visibility = android.view.View.VISIBLE
        val binding2 = this.binding!!
        binding2.btnMyprofileLogin.visibility = android.view.View.VISIBLE
      } else if (this.checkoutToken.equals(getString(R.string.disabled))) {
        val binding = this.binding!!
        binding.btnMyprofileLogin.visibility = android.view.View.GONE
      }
    }


    var binding3 = this.binding!!
    binding3.imgOffersSection.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    var binding2 = this.binding!!
    binding2.imgOffersHeader.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding3 = this.binding!!
    binding3.imgCouponCode.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding2 = this.binding!!
    binding2.imgRemoveCoupon.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding3 = this.binding!!
    binding3.imgGiftCard.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))
    binding2 = this.binding!!
    binding2.imgRemoveGiftCard.setColorFilter(getResources().getColor(R.color.checkout_offers_section_icon_color))

    binding3 = this.binding!!
    binding3.btnCheckout.setOnTouchListener(object : View.OnTouchListener {
      public override fun onTouch(view: android.view.View?, motionEvent: MotionEvent?): Boolean {
        // Checkout begins on the finger going down rather than on a completed click, so it fires
        // even if the touch is later cancelled or dragged off the button.
        if (motionEvent?.action == MotionEvent.ACTION_DOWN) {
          startCheckout()
        }
        // Returning the view's own onTouchEvent result keeps the normal press and click handling;
        // startCheckout runs only on ACTION_DOWN, so one tap starts checkout once, not again on
        // move or up. A null view returns true, consuming the event.
        return view?.onTouchEvent(motionEvent) ?: true
      }
    })

    binding2 = this.binding!!
    binding2.imgEditShippingAddress!!.setOnClickListener { view ->
      openAddressSheet("shipping_address")
    }
    binding3 = this.binding!!
    binding3.layoutShippingAddress.setOnClickListener { view ->
      selectAddressType("shipping_address", false)
    }
    binding2 = this.binding!!
    binding2.layoutPayment.setOnClickListener { view ->
      if (this.shippingAddress != null) {
        showCardDetails("")
      } else {
        showAlert(getString(R.string.add) + " " + getString(R.string.address))
      }
    }
    binding3 = this.binding!!
    binding3.layoutCheckoutOption.setOnClickListener { view ->
      if (sdkUtility!!.getCheckoutNew().availableOptions.options.size > 0) {
        showCreditCardPage()
      }
    }
    binding2 = this.binding!!
    binding2.layoutCouponCode.setOnClickListener { view ->
      AppLogger.log("SinglePageCheckoutActivitylayout_coupon_code-setOnClickListener")
      // The coupon dialog opens only while no coupon code is held and no offers are applied, so a
      // second coupon cannot be stacked from here.
      if (TextUtils.isEmpty(couponCode) && !this.isOffersApplied) {
        showApplyCouponDialog()
      }
    }
    binding3 = this.binding!!
    binding3.layoutGiftCard.setOnClickListener { view ->
      AppLogger.log("SinglePageCheckoutActivitylayout_gift_card-setOnClickListener")
      showGiftCouponDialog()
    }
    binding2 = this.binding!!
    binding2.imgRemoveCoupon.setOnClickListener { view ->
      if (networkChecker.isConnected()) {
        // The view's tag, when set, names the coupon to remove and overrides couponCode; if
        // neither is set the non-null assertion below throws.
        var tag = this.couponCode
        try {
          if (view.getTag() != null) {
            tag = view.getTag().toString()
          }
        } catch (exception: Exception) {
        }
        showRemoveCouponWarning(tag!!)
      } else {
        showAlert(getString(R.string.check_internet))
      }
    }
    binding3 = this.binding!!
    binding3.recyclerOrderItems.setLayoutManager(LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
    binding2 = this.binding!!
    binding2.recyclerOrderItems.setHasFixedSize(true)

    // Any failure while building the summary items is swallowed so the screen still opens;
    // refreshOrderSummary is then only called below.
    try {
      this.orderDetailsItems = buildOrderSummaryItems(isFromBuyNow, this)
      this.orderDetailsItems?.let {
        if (it.size > 0) {
          refreshOrderSummary()
        }
      }
    } catch (exception: Exception) {
    }

    // currencyEnabled is still false at this point in onCreate, so this branch is skipped unless
    // the field is set before this line.
    if (SDKUtility.getCustomer() == null && currencyEnabled) {
      AppConfig.currencySettings.shippingCurrency = AppConfig.currencySettings.currency_format
    }

    // These steps run after all views and listeners are bound, since they fill those views;
    // refreshOrderSummary runs here even if it already ran above.
    fetchCheckoutSummaryConfig()
    calculateTotal()
    refreshOrderSummary()
    populateCartItems()
    updateSignedInLabel()
    loadCustomerAddress()
    analyticsHelper.logEvent(this.getString(R.string.tag_analytics_checkout), context)

  }

public companion object {
  }
}
