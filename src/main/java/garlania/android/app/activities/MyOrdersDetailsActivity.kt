/*
 * shows one customer order passed in by intent: its number, date, total, payment and fulfillment
 * status, its lines grouped by fulfillment, and config-driven action buttons. onCreate reads the
 * order and loads the my-order config off the main thread; populateViews then runs on the main
 * thread with whatever button arrays arrived, fetching fulfillments first when the order is
 * shipped but none are cached on it. Button taps go through OrderButtonsAdapter to reorder (lines
 * into the cart, then the cart screen), to cancel (cancel, refund calculation, refund submit,
 * chained through one loading dialog) or to open a url in MainMenuContainerActivity. The order
 * field is the state all of these read, and a button may set refreshPending so onResume refetches
 * the order and renders it again.
 */
package garlania.android.app.activities

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.shopify.graphql.support.ID
import ecommerce.plobalapps.shopify.api.callback.Callbacks
import ecommerce.plobalapps.shopify.api.client.ShopifyClient
import ecommerce.plobalapps.shopify.api.fetcher.OrderFetcher
import ecommerce.plobalapps.shopify.model.Customer
import ecommerce.plobalapps.shopify.model.Fulfillment
import ecommerce.plobalapps.shopify.model.OrderLineItem
import ecommerce.plobalapps.shopify.cart2.FulfillmentFetcher
import ecommerce.plobalapps.shopify.cart2.request.CancelOrderRequest
import ecommerce.plobalapps.shopify.cart2.request.RefundCalculateRequest
import ecommerce.plobalapps.shopify.cart2.request.RefundRequest
import ecommerce.plobalapps.shopify.common.GetConfigHandlerNew
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ImageInfo
import privaza.android.baselib.model.ProductModel
import privaza.android.baselib.model.ShoppingCartItem
import privaza.android.baselib.model.Variant
import garlania.android.app.MainMenuContainerActivity
import garlania.android.app.R
import garlania.android.app.services.RequestService
import garlania.android.app.utils.ActionUtils
import garlania.android.app.utils.AppHelper
import java.io.UnsupportedEncodingException
import java.math.BigDecimal
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * needs an order in the extra_details intent extra; onCreate and onStart dereference it with !!
 * before any view is drawn.
 */
class MyOrdersDetailsActivity : BaseActivity(){

    /**
     * set from a tapped button's requires_refresh_after_action flag; onResume consumes it once and
     * refetches the order.
     */
    private var refreshPending:Boolean = false
    /**
     * starts true and only ever turns false, when populateViews sees a REFUNDED or VOIDED
     * financial status; a cancel_order tap does nothing while it is false.
     */
    private var cancellable:Boolean = true
    /**
     * raw button configs from the config's object4 array and its fulfillment_actions key; both
     * stay empty when the config fetch fails, so no buttons are drawn.
     */
    private var orderButtons:JSONArray = JSONArray()
    private var fulfillmentButtons:JSONArray = JSONArray()

    /**
     * the caller's list index, -1 when the intent carried none; handed back with the order in
     * onBackPressed.
     */
    private var listPosition:Int = -1

    private var actionHelper: AppHelper = AppHelper()
    /**
     * false unless the tag_shopify_currency preference is set; when true, every price goes through
     * formatPriceWithCurrency with the order's getShippingCarrier value.
     */
    private var useShopifyCurrency:Boolean = false

    private lateinit var orderCellLayout:RelativeLayout
    private lateinit var orderIdText:TextView
    private lateinit var totalText:TextView
    private lateinit var dateText:TextView
    private lateinit var itemCountText:TextView
    private lateinit var financialStatusText:TextView
    private lateinit var fulfillmentStatusText:TextView
    private lateinit var orderListLayout:LinearLayout

    fun getOrderListLayout():LinearLayout{
        return orderListLayout
    }

    private lateinit var progressLayout: RelativeLayout

    fun getProgressLayout():RelativeLayout{
        return progressLayout
    }

    private lateinit var productDetailsLayout:RelativeLayout

    private lateinit var optionsList: RecyclerView

    /**
     * the order being shown; fetchOrderDetails replaces it after a refresh, and the rendering,
     * button, url and cancel code all read it.
     */
    private var order: Customer.Order? = null

    fun setOrder(order: Customer.Order?){
        this.order = order
    }

    fun getOrder(): Customer.Order? {
        return order
    }

    /**
     * created on the first reorder or cancel tap and reused after; the reorder and refund steps
     * dismiss it with !!, so they rely on that tap having made it.
     */
    private var loadingDialog: AlertDialog? = null

    private var reorderEnabled:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_orders_details_layout)
        val intent:Intent? = intent
        if(intent!=null){
            if(intent.hasExtra("extra_details")){
                order = intent.getParcelableExtra("extra_details")
                // logs one view event per creation; any error while building the event is
                // swallowed inside.
                trackOrderViewed(order!!)
            }
            if(intent.hasExtra("Position")){
                listPosition = intent.getIntExtra("Position",-1)
            }
        }
        // the config loads on an io thread and its result is posted to the main thread, so
        // populateViews only runs after onCreate has returned and bound the views below.
        GetConfigHandlerNew.getMyOrderConfig(applicationContext)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(object : Observer<ConfigModel> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                }

                override fun onNext(config: ConfigModel) {
                    // object2 carries screen options: a reorder key (only its presence is read)
                    // and the fulfillment_actions array used for per-fulfillment buttons.
                    val object2 = config.object2
                    if(object2!=null && object2 is JSONObject){
                        if(object2.has("reorder")){
                            reorderEnabled = true
                        }
                        if(object2.has("fulfillment_actions")) {
                            fulfillmentButtons = object2.getJSONArray("fulfillment_actions")
                        }
                    }
                    // object4, when it is a JSONArray, is the list of order-level buttons.
                    if(config.object4!=null && config.object4 is JSONArray){
                        orderButtons = config.object4 as JSONArray
                    }
                    analyticsTracker.trackScreen(getString(R.string.tag_analytics_my_order_details),this@MyOrdersDetailsActivity)
                    populateViews()
                }

                // a failed config still renders the order, just with empty button arrays and so no
                // buttons.
                override fun onError(e: Throwable) {
                    populateViews()
                }
            })

        productDetailsLayout = findViewById(R.id.my_orders_product_details_RelativeLayout)

        orderCellLayout = findViewById(R.id.relative_myorder_cell)
        orderIdText = findViewById(R.id.textview_orderId)
        dateText = findViewById(R.id.textview_order_date)
        totalText = findViewById(R.id.textview_order_total)
        itemCountText = findViewById(R.id.textview_order_item)
        financialStatusText = findViewById(R.id.textView_financialStatus)
        fulfillmentStatusText = findViewById(R.id.textView_fulfillmentStatus)
        orderListLayout = findViewById(R.id.linearLayout_order_list)
        progressLayout = findViewById(R.id.layout_order_progress_bar)
        // the status lines are only ever made visible here, never hidden, so their layout default
        // applies otherwise.
        if(analyticsTracker.isFinancialStatusVisible()){
            financialStatusText.visibility = View.VISIBLE
        }
        if(analyticsTracker.isFulfillmentStatusVisible()){
            fulfillmentStatusText.visibility = View.VISIBLE
        }

        optionsList = findViewById(R.id.option_listview)
        // two tiles per row; the spacing decoration gets the same column count so gaps line up.
        var viewManager = GridLayoutManager(this,2)
        optionsList.layoutManager = viewManager
        optionsList.setHasFixedSize(true)
        val margin: Int = resources.getDimension(R.dimen.top_margin_20).toInt()
        optionsList.addItemDecoration(analyticsTracker.SpacingDecoration(2, margin, true))


    }

    /**
     * fills every view from the current order and runs after the config load and again after each
     * refetch, which is why it clears the line list before adding containers.
     */
    private fun populateViews(){
        val order = getOrder()!!
        orderIdText.setText(String.format(getString(R.string.myorders_tab_order_no),order.name))
        // day, short month name and four-digit year; the month name follows the device's default
        // locale.
        val sdf = SimpleDateFormat("dd MMM yyyy")
        val dateString = sdf.format(order.processedAt)
        dateText.setText(" | "+dateString)
        val lineItems = order.getLineItems()
        // lineItems must not be null; the count shown is the number of lines, not the sum of their
        // quantities.
        itemCountText.setText(getString(R.string.item) + " " + lineItems!!.size)

        // read here before any renderLineItems call below, since each rendered line uses this
        // field for its price.
        useShopifyCurrency = sharedPreferences.getBoolean(getString(R.string.tag_shopify_currency), false)
        if(useShopifyCurrency) {
            totalText.setText(
                analyticsTracker.formatPriceWithCurrency(
                    order.getShippingCarrier(),
                    order.getTotalPrice().toString()
                )
            )
        }else{
            totalText.setText(analyticsTracker.formatPrice(order.getTotalPrice().toString()))
        }
        if(order.getFinancialStatus()!=null){
            // refunded or voided orders can no longer be cancelled; nothing sets the flag back to
            // true, even when a refetched order has another status.
            if(order.financialStatus == "REFUNDED" || order.financialStatus == "VOIDED") {
                cancellable = false
            }
            // the raw status is lowercased and title-cased by the tracker, then underscores become
            // spaces, so a two-word status like PARTIALLY_FULFILLED reads as two words.
            val statusHtml = getString(R.string.payment_status) + " : <font color='#000000'><strong> " + analyticsTracker.toTitleCase(order.getFinancialStatus().lowercase()) + "</strong></font>"
            financialStatusText.setText(Html.fromHtml(statusHtml.replace("_".toRegex(), " ")))
        }

        if(order.getFulfillmentStatus()!=null){
            val statusHtml = getString(R.string.fulfillment_status) + " : <font color='#000000'><strong> " + analyticsTracker.toTitleCase(order.getFulfillmentStatus().lowercase()) + "</strong></font>"
            fulfillmentStatusText.setText(Html.fromHtml(statusHtml.replace("_".toRegex(), " ")))
        }

        // removes the containers of an earlier run so a refetch does not stack a second copy under
        // the first.
        orderListLayout.removeAllViews()
        productDetailsLayout.visibility = View.VISIBLE
        // order-level buttons use non-webview mode, so link_type chooses reorder, cancel, tracking
        // or webview handling; buttons whose conditions fail against this order are dropped first.
        optionsList.adapter = OrderButtonsAdapter(filterButtons(orderButtons), false, "")

        // a null fulfillment status draws no line items at all.
        if(order.getFulfillmentStatus()!=null) {
            when (order.fulfillmentStatus) {
                "FULFILLED","PARTIALLY_FULFILLED" -> {
                    // fulfillments are fetched only when none are cached on the order object; the
                    // result is stored back on it, so a second populateViews on the same order
                    // skips the network.
                    if(order.fulfillmentItemList == null || order.fulfillmentItemList.size == 0) {
                        // the spinner stands in for the list until the fetch ends, on success or
                        // on error.
                        progressLayout.visibility = View.VISIBLE
                        orderListLayout.visibility = View.GONE
                        val jsonObject = actionHelper.getAppData(applicationContext, null)
                        FulfillmentFetcher(applicationContext).fetchFulfillments(order.id, jsonObject)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : Observer<ArrayList<Fulfillment>> {
                                override fun onComplete() {

                                }

                                override fun onError(e: Throwable) {
                                    progressLayout.setVisibility(View.GONE)
                                    orderListLayout.visibility = View.VISIBLE
                                }

                                override fun onSubscribe(d: Disposable) {

                                }

                                override fun onNext(fulfillmentItemList: ArrayList<Fulfillment>) {
                                    try {
                                        // for a fully shipped order, fulfillment lines whose
                                        // variantId matches an order line take that order line's
                                        // price before drawing; partially fulfilled orders keep
                                        // the fulfillment's own prices.
                                        if (getOrder()!!.fulfillmentStatus.equals("FULFILLED")) {
                                            for (items in getOrder()!!.lineItems) {
                                                var isFound = false
                                                for (fulfillment in fulfillmentItemList) {
                                                    for (itemsofF in fulfillment.lineItems) {
                                                        if (itemsofF.variantId.equals(items.variantId)) {
                                                            itemsofF.price = items.price
                                                            isFound = true
                                                            break
                                                        }
                                                        if (isFound)
                                                            break
                                                    }
                                                }
                                            }
                                        }
                                        progressLayout.setVisibility(View.GONE)
                                        // cached before rendering, because renderFulfillments
                                        // reads the list from the order and not from this
                                        // callback's argument.
                                        getOrder()!!.fulfillmentItemList = fulfillmentItemList
                                        orderListLayout.visibility = View.VISIBLE
                                        renderFulfillments(getOrder()!!, orderListLayout)
                                    } catch (e:Exception){

                                    }
                                }

                            })
                    }else {
                        // cached fulfillments are drawn straight away with no spinner.
                        renderFulfillments(order, orderListLayout)
                    }
                }
                else ->{
                    // orders not yet shipped get one container with all their lines and its button
                    // row hidden; a null reference list skips both the image fallback and the
                    // quantity deduction in renderLineItems.
                    val orderDetailsView = layoutInflater.inflate(R.layout.order_items_container, null)
                    val orderItemListLn = orderDetailsView.findViewById(R.id.linearLayout_order_list) as LinearLayout
                    val buttonLayout = orderDetailsView.findViewById(R.id.my_orders_buttons_RelativeLayout) as RelativeLayout
                    buttonLayout.visibility = View.GONE
                    val fulfillmentStatus = order.fulfillmentStatus
                    renderLineItems(lineItems,
                        orderItemListLn,
                        fulfillmentStatus,
                        null)

                    orderListLayout.addView(orderDetailsView)
                }
            }
        }

    }


    override fun onResume() {
        super.onResume()
        // one refetch per flagged tap; the flag is cleared first so later resumes do not refetch
        // again.
        if(refreshPending) {
            refreshPending = false
            fetchOrderDetails()
        }
    }

    override fun onStart() {
        super.onStart()
        // the order name goes through Html.fromHtml, so markup or entities in it are rendered, not
        // shown raw.
        setScreenTitle(Html.fromHtml(order!!.name))
    }


    /**
     * returns the list position and the current, possibly refetched, order so the caller can
     * update its row; setResult has to come before super.onBackPressed, which finishes the
     * activity and sends the result.
     */
    override fun onBackPressed() {
        val intent: Intent = Intent()
        intent.putExtra("Position",listPosition)
        intent.putExtra("extra_details", order)
        setResult(Activity.RESULT_OK, intent)
        super.onBackPressed()
        overridePendingTransition(R.anim.shopify_left_in,R.anim.shopify_right_out)
    }

    /**
     * binds one tile per button object; webviewMode picks the per-fulfillment handling, where
     * orderStatusUrl is that fulfillment's status url, over the order-level handling, where
     * orderStatusUrl is not read.
     */
    inner class OrderButtonsAdapter(private val buttons:JSONArray, private val webviewMode:Boolean, private var orderStatusUrl:String) : RecyclerView.Adapter<OrderButtonsAdapter.ButtonViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonViewHolder {
            val v:View = LayoutInflater.from(parent.context).inflate(R.layout.item_order_details_button, null)
            return ButtonViewHolder(v)
        }

        override fun onBindViewHolder(holder: ButtonViewHolder, position: Int) {
            val buttonsObj:JSONObject = buttons.getJSONObject(position)
            // a button without a label gets empty text, so a recycled holder never keeps an old
            // label.
            if(buttonsObj.has("label")){
                holder.getButtonText().text = buttonsObj.getString("label")
            }else{
                holder.getButtonText().text = ""
            }
            holder.itemView.setOnClickListener({
                val activity:MyOrdersDetailsActivity = this@MyOrdersDetailsActivity
                // set on each tap before the action runs and changed only by buttons that carry
                // the key; a later tap on a button without it leaves the flag as it was.
                if(buttonsObj.has("requires_refresh_after_action")){
                    refreshPending =buttonsObj.getBoolean("requires_refresh_after_action")
                }
                if(webviewMode) {
                    // in fulfillment mode only link_type webview opens anything; reorder and any
                    // other type do nothing here.
                    if(buttonsObj.has("link_type") && !TextUtils.isEmpty(buttonsObj.getString("link_type"))){
                        val linkType = buttonsObj.getString("link_type")
                        if(linkType == "webview") {
                            val featureDetailsReqObj = JSONObject()
                            val webviewObj = JSONObject()
                            // the script object must be present, but the url opened is the
                            // adapter's status url; the script's url only decides whether
                            // request_method is copied.
                            if (!buttonsObj.isNull("script")) {
                                val scriptObj = buttonsObj.getJSONObject("script")
                                if (!scriptObj.isNull("url")) {
                                    if (scriptObj.has("request_method"))
                                        webviewObj.put("request_method", scriptObj.getString("request_method"))
                                }
                                val url = orderStatusUrl
                                // the filled url is written back to the adapter field, so later
                                // taps reuse it with the placeholders already replaced.
                                orderStatusUrl = this@MyOrdersDetailsActivity.replaceUrlPlaceholders(url)
                                try {
                                    if (buttonsObj.has("label")) {
                                        featureDetailsReqObj.put("feature_name", buttonsObj.getString("label"))
                                    }
                                    // this container id, the elements_json shape with webview_url
                                    // and the feature_details extra are the same for the tracking
                                    // and webview buttons below, so MainMenuContainerActivity
                                    // reads one format.
                                    featureDetailsReqObj.put("container_id", "4")
                                    webviewObj.put("webview_url", orderStatusUrl)
                                    featureDetailsReqObj.put("elements_json", webviewObj)
                                    featureDetailsReqObj.put("SOURCE PAGE", getString(R.string.tag_analytics_my_order_details))
                                    val intent = Intent(this@MyOrdersDetailsActivity, MainMenuContainerActivity::class.java)
                                    intent.putExtra("feature_details", featureDetailsReqObj.toString())
                                    // started for result with code 301, but onActivityResult only
                                    // calls super, so nothing comes back to this screen.
                                    activity.startActivityForResult(intent, 301)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                            }
                        }else if(linkType == "reorder") {
                        }
                    }

                }else{
                    // a missing or empty link_type makes the tile do nothing on tap.
                    if(buttonsObj.has("link_type") && !TextUtils.isEmpty(buttonsObj.getString("link_type"))){
                        val linkType = buttonsObj.getString("link_type")
                        val label = buttonsObj.optString("label")
                        when(linkType){
                            "reorder" -> {
                                // the dialog shows before the work starts; reorder and the cancel
                                // chain are the ones that dismiss it.
                                if(activity.loadingDialog ==  null){
                                    activity.loadingDialog = ActionUtils.createLoaderDialog(activity,activity.getString(R.string.please_wait),layoutInflater)
                                }
                                activity.loadingDialog!!.show()
                                val order = activity.getOrder()!!
                                activity.reorder(order)
                            }
                            "cancel_order" -> {
                                // when cancellable is false the tap does nothing and no dialog
                                // appears.
                                if(cancellable){
                                    if(activity.loadingDialog ==  null){
                                        activity.loadingDialog = ActionUtils.createLoaderDialog(activity,activity.getString(R.string.please_wait),layoutInflater)
                                    }
                                    activity.loadingDialog!!.show()
                                    val order = activity.getOrder()!!
                                    // starts a chain of three requests, cancel, refund calculation
                                    // and refund submit, each started from the previous one's
                                    // response.
                                    activity.cancelOrderRequest(order)
                                }
                            }
                            "tracking" ->{
                                try {
                                    val order = activity.getOrder()!!
                                    // customerUrl is the default target; statusUrl swaps in the
                                    // order's status url, customUrl swaps in the script's url with
                                    // placeholders filled, and any other tracking_type keeps the
                                    // default.
                                    var action:String? = order.customerUrl
                                    // a missing tracking_type throws JSONException here, which the
                                    // outer catch absorbs, so the tap does nothing.
                                    var trackingType = buttonsObj.getString("tracking_type")
                                    val featureDetailsReqObj = JSONObject()
                                    val webviewObj = JSONObject()
                                    when(trackingType) {
                                        "statusUrl" ->{
                                            action = activity.getOrder()!!.statusUrl
                                        }
                                        "customerUrl" ->{
                                        }
                                        "customUrl" ->{
                                            if (!buttonsObj.isNull("script")) {
                                                val scriptObj = buttonsObj.getJSONObject("script")
                                                if (!scriptObj.isNull("url")) {
                                                    action = scriptObj.getString("url")
                                                    if (scriptObj.has("request_method"))
                                                        webviewObj.put("request_method", scriptObj.getString("request_method"))
                                                }
                                                // placeholder filling also runs when the script has
                                                // no url, then on the customerUrl default.
                                                action = activity.replaceUrlPlaceholders(action!!)
                                            }
                                        }
                                    }
                                    try {
                                        if (buttonsObj.has("label")) {
                                            featureDetailsReqObj.put("feature_name", buttonsObj.getString("label"))
                                        }
                                        featureDetailsReqObj.put("container_id", "4")
                                        webviewObj.put("webview_url", action)
                                        featureDetailsReqObj.put("elements_json", webviewObj)
                                        val intent = Intent(this@MyOrdersDetailsActivity, MainMenuContainerActivity::class.java)

                                        intent.putExtra("feature_details",featureDetailsReqObj.toString())
                                        // a plain start, unlike the fulfillment webview tile,
                                        // which asks for a result.
                                        startActivity(intent)
                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                    }
                                } catch (e:Exception){

                                }
                            }
                            // these two branches compare link_type with resource strings; when
                            // takes the first match, so they only apply to values that differ from
                            // the literal cases above. external_webview tiles do nothing on tap.
                            getString(R.string.external_webview) ->{

                            }
                            // opens the script's url with placeholders filled; without a script or
                            // url the tap does nothing.
                            getString(R.string.webview) ->{
                                val featureDetailsReqObj = JSONObject()
                                val webviewObj = JSONObject()
                                if (!buttonsObj.isNull("script")) {
                                    val scriptObj = buttonsObj.getJSONObject("script")
                                    if (!scriptObj.isNull("url")) {
                                        val url = scriptObj.getString("url")
                                        val orderStatusUrl = this@MyOrdersDetailsActivity.replaceUrlPlaceholders(url)
                                        try {
                                            // titled with the order name rather than the button
                                            // label that the other url launches use.
                                            featureDetailsReqObj.put("feature_name", activity.getOrder()!!.name)
                                            featureDetailsReqObj.put("container_id", "4")
                                            webviewObj.put("webview_url", orderStatusUrl)
                                            featureDetailsReqObj.put("elements_json", webviewObj)
                                            val intent = Intent(this@MyOrdersDetailsActivity, MainMenuContainerActivity::class.java)

                                            intent.putExtra("feature_details",featureDetailsReqObj.toString())
                                            startActivity(intent)
                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })
        }

        override fun getItemCount(): Int {
            return buttons.length()
        }

        override fun getItemViewType(position: Int): Int {
            return 0
        }

        inner class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view){

            private val buttonText:TextView = view.findViewById(R.id.textview_repeat_order)

            public fun getButtonText():TextView{
                return buttonText
            }
        }

    }

    /**
     * the 301 result from fulfillment tiles reaches only the base class.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * draws one container per cached fulfillment with its shipped lines and, when it has a usable
     * status url, its own button grid; partially fulfilled orders then get a last container with
     * whatever was not shipped. The order's fulfillmentItemList must not be null.
     */
    fun renderFulfillments(order:Customer.Order, linearLayoutOrderList:LinearLayout){
        linearLayoutOrderList.removeAllViews()
        val fulfillments:ArrayList<Fulfillment> = order.fulfillmentItemList

        // the shipped units come off copies of the lines, so the order keeps every unit (reorder, the list's order)
        val lineItems = ArrayList(order.getLineItems().map { OrderLineItem(it.variantId, it.sku, it.title, it.vendor, it.quantity, it.discountAllocations, it.price, it.image, it.customAttributes) })

        for (i in 0..fulfillments.size - 1) {
            val orderDetailsView = layoutInflater.inflate(R.layout.order_items_container, null)
            val orderItemListLn = orderDetailsView.findViewById(R.id.linearLayout_order_list) as LinearLayout
            // the string "null", not a null reference, marks a fulfillment without a status url;
            // the order's customerUrl stands in for it.
            var status = fulfillments.get(i).statusUrl
            if(!TextUtils.isEmpty(status) && status == "null"){
                status = order.customerUrl
            }

            // a button grid appears only with a real url and at least one fulfillment_actions
            // entry.
            if(!TextUtils.isEmpty(status) && status != "null" && fulfillmentButtons.length() >0){
                val recyclerView = orderDetailsView.findViewById(R.id.option_listview) as RecyclerView
                val viewManager = GridLayoutManager(this,2)
                recyclerView.layoutManager = viewManager
                recyclerView.setHasFixedSize(true)

                // filtered against the order, not this fulfillment, using the same conditions
                // check as the order-level buttons.
                val shownButtons = filterButtons(fulfillmentButtons)

                // webview mode with this fulfillment's url as the target of its webview tiles.
                recyclerView.adapter = OrderButtonsAdapter(shownButtons, true, status)

                val margin: Int = resources.getDimension(R.dimen.top_margin_10).toInt()
                recyclerView.addItemDecoration(analyticsTracker.SpacingDecoration(2, margin, true))
            }

            val fulfillmentStatus = order.fulfillmentStatus
            // passing the shared copies lets each drawn line take its shipped quantity off them,
            // so deductions add up across all fulfillments.
            renderLineItems(fulfillments.get(i).lineItems, orderItemListLn, fulfillmentStatus, lineItems)

            linearLayoutOrderList.addView(orderDetailsView)
        }

        // e.g. a line of 3 units priced 30 shipped as 1 then 2: the first fulfillment leaves a
        // copy of 2 units at 20 and the second removes it, so no leftover container is drawn; had
        // only the 1 shipped, a leftover container would show 2 units at 20.
        if(order.fulfillmentStatus == "PARTIALLY_FULFILLED" && lineItems!!.size > 0) {
            val orderDetailsView = layoutInflater.inflate(R.layout.order_items_container, null)
            val orderItemListLn = orderDetailsView.findViewById(R.id.linearLayout_order_list) as LinearLayout
            val buttonLayout = orderDetailsView.findViewById(R.id.my_orders_buttons_RelativeLayout) as RelativeLayout
            // the leftover container has no buttons, like the one for unshipped orders.
            buttonLayout.visibility = View.GONE
            val fulfillmentStatus = order.fulfillmentStatus
            renderLineItems(lineItems, orderItemListLn, fulfillmentStatus, null)

            linearLayoutOrderList.addView(orderDetailsView)
        }
    }

    /**
     * adds one cell per given line; list, when present, is the reference for image fallback and,
     * for PARTIALLY_FULFILLED, the pool of unshipped units each drawn line is taken from. An empty
     * line list draws nothing.
     */
    fun renderLineItems(fullFilledLineItem:ArrayList<OrderLineItem>,
                        linearLayoutOrderList:LinearLayout,
                        fulfillmentStatus:String,
                        list: ArrayList<OrderLineItem>?){
        if(fullFilledLineItem.size == 0) return
        for (i in 0..fullFilledLineItem.size - 1) {
            val orderItemCell = layoutInflater.inflate(R.layout.order_new_item, null)
            val imageView = orderItemCell.findViewById(R.id.imageView_product) as ImageView
            val progressBar = orderItemCell.findViewById(R.id.product_grid_item_image_progressBar) as DotProgressBar
            val textViewProductName = orderItemCell.findViewById(R.id.textview_product_name) as TextView
            val textViewProductVarient = orderItemCell.findViewById(R.id.textview_product_variant) as TextView
            val textViewQuantity = orderItemCell.findViewById(R.id.textview_quantity) as TextView
            val productPrice = orderItemCell.findViewById(R.id.textView_product_price) as TextView
            textViewProductName.setText(fullFilledLineItem.get(i).title)

            // with the title fetch on, the name is hidden but keeps its space until
            // ProductTitleCallback fills it; the line's sku is used as the product id for the
            // fetch.
            if(analyticsTracker.isProductTitleFetchEnabled()){
                textViewProductName.visibility = View.INVISIBLE
                val productList: ArrayList<ProductModel> = arrayListOf()
                val productModel: ProductModel = ProductModel()
                productModel.setProduct_id(fullFilledLineItem.get(i).sku)
                productList.add(productModel)
                if (productList.size > 0)
                    loadProductTitle(productList, textViewProductName)
            }
            imageView.visibility = View.VISIBLE
            val image:ImageInfo? = fullFilledLineItem.get(i).image
            val varientId = fullFilledLineItem.get(i).variantId
            val quantity = fullFilledLineItem.get(i).quantity
            // the line's own image wins; otherwise the first reference line with the same
            // variantId decides between its image and the placeholder, and a reference list with
            // no match ends on the placeholder.
            if(image!=null && !TextUtils.isEmpty(image.getSrc())){
                ActionUtils.loadImage(this,imageView,image.getSrc())
            }else {
                if (list != null) {
                    for (j in 0..list.size - 1) {
                        if (list.get(j).variantId.equals(varientId)) {
                            if (list.get(j).image != null && !TextUtils.isEmpty(list.get(j).image.getSrc())) {
                                val imageInfo = list.get(j).image
                                // this path also passes the cell's progress bar to the loader, the
                                // direct load above does not.
                                ActionUtils.loadImage(
                                    applicationContext,
                                    imageView,
                                    imageInfo.getSrc(),
                                    progressBar
                                )
                                break
                            } else {
                                imageView.visibility = View.VISIBLE
                                imageView.setImageResource(R.drawable.icon_product_no_image)
                                break
                            }
                        } else {
                            imageView.visibility = View.VISIBLE
                            imageView.setImageResource(R.drawable.icon_product_no_image)
                        }
                    }
                } else {
                    imageView.visibility = View.VISIBLE
                    imageView.setImageResource(R.drawable.icon_product_no_image)
                }
            }

            // the vendor text goes into the variant slot; it is hidden when empty or equal to
            // default_title_value.
            if (TextUtils.isEmpty(fullFilledLineItem.get(i).vendor) || (resources.getString(R.string.default_title_value) ==
                        fullFilledLineItem.get(i).vendor)) {
                textViewProductVarient.visibility = View.GONE
            } else {
                textViewProductVarient.visibility = View.VISIBLE
                textViewProductVarient.setText(fullFilledLineItem.get(i).vendor)
            }
            val qty = String.format(getString(R.string.msg_quantity),fullFilledLineItem.get(i).quantity.toString())
            textViewQuantity.setText(qty)
            // reads the flag set in populateViews; in currency mode order!! supplies the carrier
            // value, as for the total.
            if(useShopifyCurrency) {
                productPrice.setText(analyticsTracker.formatPriceWithCurrency(order!!.getShippingCarrier(), fullFilledLineItem.get(i).price.toString()))
            }else{
                productPrice.setText(analyticsTracker.formatPrice(fullFilledLineItem.get(i).price.toString()))
            }
            linearLayoutOrderList.addView(orderItemCell)

            // only partially fulfilled orders take shipped units off the reference copies, using
            // the first copy with the same variantId.
            if(fulfillmentStatus == "PARTIALLY_FULFILLED" && list!=null) {
                var itemPrice:Double
                var listItemTotalQty = -1
                var foundIndex = -1
                for(index in 0..list.size - 1){
                    if(list.get(index).variantId.equals(varientId)){
                        listItemTotalQty = list.get(index).quantity
                        foundIndex = index
                        break
                    }
                }
                // a shipment equal to the copy's remaining quantity removes the copy; otherwise
                // the copy keeps the rest with its price scaled per unit, e.g. 5 units at 50 with
                // 2 shipped becomes 3 units at 30. A line with no matching copy changes nothing.
                if(listItemTotalQty == quantity){
                    if(foundIndex!=-1){
                        list.removeAt(foundIndex)
                    }
                }else{
                    if(foundIndex!=-1 && listItemTotalQty!=-1) {
                        val item = list.get(foundIndex)
                        // the stored price is the line total, so it is divided by the copy's
                        // current quantity before being multiplied by the new one.
                        itemPrice = item.price.toDouble()/item.quantity
                        item.quantity = listItemTotalQty - quantity
                        item.price = BigDecimal(itemPrice*item.quantity)
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
            menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // the shared main menu carries a search action that this screen hides.
        if(menu!=null && menu.findItem(R.id.action_search)!=null) {
            menu.findItem(R.id.action_search).isVisible = false
        }
        return true
    }

    /**
     * fetches the single product and hands the result to a ProductTitleCallback bound to this
     * line's name view; an exception thrown here leaves the name hidden.
     */
    private fun loadProductTitle(productList: ArrayList<ProductModel>, textView: TextView) {
        try {
            actionHelper.fetchProducts(
                this@MyOrdersDetailsActivity,
                productList,
                fetchAll,
                false,
                true,
                ProductTitleCallback(textView)
            )
        } catch (e: Exception) {
        }
    }



    /**
     * adds the order's lines to the cart, then opens the cart feature in container 2 and dismisses
     * the loading dialog; an order with no lines only dismisses it.
     */
    private fun reorder(order:Customer.Order){
        var isAdded = false
        val lineItems = order.getLineItems()
        if(lineItems!=null && lineItems.size !=0){
            // isAdded only says the order had lines; lines without a variantId are still skipped
            // in addToCart, yet the cart opens.
            isAdded = true
            addToCart(lineItems)
        }

        try {
            if(isAdded) {
                ReorderAnalytics.sendReOrderAnalytics(
                    this@MyOrdersDetailsActivity,
                    order.name
                )
                val obj = JSONObject()
                // the cart's feature name is looked up from config_shop_cart so the container
                // opens the configured cart screen.
                obj.put("feature_name", analyticsTracker.getFeatureName(this@MyOrdersDetailsActivity.getString(R.string.config_shop_cart)))
                obj.put("container_id", "2")
                val intent = Intent(applicationContext, MainMenuContainerActivity::class.java)
                intent.putExtra("feature_details", obj.toString())
                startActivity(intent)
                overridePendingTransition(R.anim.shopify_right_in,R.anim.shopify_left_out)
            }
            loadingDialog!!.dismiss()
        }catch (e:Exception){

        }
    }

    /**
     * rebuilds a minimal product with one variant from each order line and sends it as its own
     * CART request; lines with an empty variantId are skipped.
     */
    private fun addToCart(lineItems:List<OrderLineItem>){
        val gson = Gson()
        for (i in 0..lineItems.size - 1) {
            val lineItem = lineItems.get(i)
            if(!TextUtils.isEmpty(lineItem.variantId)){
                val product = ProductModel()
                product.setProduct_id(lineItem.sku)
                product.setPublished_at("PublishedAt")
                product.setTitle(lineItem.title)

                val variant = Variant()
                variant.setVariants_Id(lineItem.variantId)
                variant.setTitle(lineItem.vendor)
                variant.setQuantityCheck(false)
                variant.setPrice(lineItem.price.toFloat())

                val listVariant = ArrayList<Variant>()
                listVariant.add(variant)

                product.setVariantList(listVariant)

                // serialised after the variant list is set, so the stored json includes the
                // variant.
                product.setJsonObject(gson.toJson(product))
                val item = ShoppingCartItem()
                item.setProduct(product)
                item.setQuantity(lineItem.quantity)
                // index 0 points at the only variant in the list built above.
                item.setVariantIndex(0)

                item.setVariant_id(lineItem.variantId)
                if(lineItem.customAttributes!=null && lineItem.customAttributes.size>0)
                    // copied into a LinkedHashMap so the attributes keep their order on the cart
                    // item.
                    item.setCustomAttributes(LinkedHashMap(lineItem.customAttributes))


                val bundle = Bundle()
                bundle.putString("TAG", this@MyOrdersDetailsActivity.getString(R.string.add))
                bundle.putString(
                    "SOURCE PAGE",
                    this@MyOrdersDetailsActivity.getString(R.string.tag_analytics_trackorder)
                )
                bundle.putBoolean("is_added_to_cart", false)
                bundle.putParcelable(getString(R.string.cart_item), item)
                // one cart request per line; nothing here waits for them before reorder opens the
                // cart.
                performCartAction(RequestService.CART, bundle)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {

    }


    /**
     * sends the cancel request for the order id and, on success, feeds the parsed response into
     * the refund calculation; any failure on the way dismisses the dialog and ends the chain.
     */
    private fun cancelOrderRequest(orderFetched: Customer.Order){
            try{
                // the shop host comes from Utility, and {order_id} is then swapped for the order's
                // id; the calculate and refund steps build their urls the same way.
                var url = "https://" + Utility.getInstance(this@MyOrdersDetailsActivity).getShop_url() + "/admin/api/2022-04/orders/{order_id}/cancel.json"
                val orderId = orderFetched.id
                url = url.replace("{order_id}",orderId)
                if(!TextUtils.isEmpty(url)){
                    CancelOrderRequest(this@MyOrdersDetailsActivity,url, getString(R.string.source_screen_search))
                        .execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<String> {
                            override fun onComplete() {

                            }

                            override fun onSubscribe(d: Disposable) {

                            }

                            override fun onNext(response: String) {
                                // the dialog is dismissed as soon as the cancel answers, so the
                                // refund requests run with no visible progress and their own
                                // dismiss calls find it already closed.
                                loadingDialog!!.dismiss()
                                try {
                                    val jsonObject = JSONObject(response)
                                    requestRefundCalculation(jsonObject,orderFetched)
                                }catch (e:Exception){

                                }
                            }

                            override fun onError(e: Throwable) {
                                loadingDialog!!.dismiss()
                            }

                        })
                }else{
                    loadingDialog!!.dismiss()
                }
        }catch (e:Exception){
                loadingDialog!!.dismiss()
        }

    }

    /**
     * turns the cancelled order's line_items into refund lines at their full quantity with no
     * restock, adds a full shipping refund and sends that to the calculate endpoint; its parsed
     * response goes to submitRefund.
     */
    private fun requestRefundCalculation(refundJson:JSONObject,order:Customer.Order){
            try{
                var url = "https://" + Utility.getInstance(this@MyOrdersDetailsActivity).getShop_url() + "/admin/api/2022-04/orders/{order_id}/refunds/calculate.json"
                val orderIdTxt = order.id
                url = url.replace("{order_id}",orderIdTxt)
                if(!TextUtils.isEmpty(url)){
                    val requestJson = JSONObject()
                    val refundJsonRequest = JSONObject()
                    // without an order object in the cancel response the request body stays an
                    // empty JSON object and is still sent.
                    if(refundJson.has("order")){
                        val lineItems = refundJson.getJSONObject("order").getJSONArray("line_items")
                        val refundLineItemsArray = JSONArray()

                        if(lineItems.length()>0) {
                            for(i:Int in 0..lineItems.length()-1){
                                val item = lineItems.getJSONObject(i)
                                val lineItem = JSONObject()
                                // a line missing id or quantity is sent without that key rather
                                // than skipped.
                                if(item.has("id")){
                                    lineItem.put("line_item_id", item.getString("id"))
                                }
                                if(item.has("quantity")){
                                    lineItem.put("quantity",item.getInt("quantity"))
                                }
                                lineItem.put("restock_type", "no_restock")
                                refundLineItemsArray.put(lineItem)
                            }
                        }
                        requestJson.put("refund_line_items", refundLineItemsArray)
                        val shippingObj = JSONObject()
                        shippingObj.put("full_refund", true)
                        requestJson.put("shipping", shippingObj)
                        refundJsonRequest.put("refund",requestJson)

                    }
                    RefundCalculateRequest(this@MyOrdersDetailsActivity, url, getString(R.string.tag_source_screen_my_orders), refundJsonRequest)
                        .execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<String> {
                            override fun onComplete() {

                            }

                            override fun onSubscribe(d: Disposable) {

                            }

                            override fun onNext(response: String) {
                                try {
                                    loadingDialog!!.dismiss()
                                    val jsonObject = JSONObject(response)
                                    submitRefund(jsonObject,order)
                                }catch (e:Exception){

                                }
                            }

                            override fun onError(e: Throwable) {
                                loadingDialog!!.dismiss()
                            }

                        })
                }else{
                    loadingDialog!!.dismiss()
                }
            }catch (e:Exception){
                loadingDialog!!.dismiss()
            }

    }


    /**
     * builds the final refund from the calculated one: its refund_line_items and transactions as
     * returned, each transaction's kind set to refund, full shipping, customer notification, a
     * fixed note and the calculated currency. A response without a refund object throws at
     * getJSONObject, which only dismisses the dialog.
     */
    private fun submitRefund(refundJson:JSONObject, order:Customer.Order){
            try{
                var url = "https://" + Utility.getInstance(this@MyOrdersDetailsActivity).getShop_url() + "/admin/api/2022-04/orders/{order_id}/refunds.json"
                val orderId = order.id
                url = url.replace("{order_id}",orderId)
                if(!TextUtils.isEmpty(url)){
                    val requestJson = JSONObject()
                    val refundJsonRequest = JSONObject()
                    val shippingObj = JSONObject()
                    val refundObj = refundJson.getJSONObject("refund")
                    if(refundObj.has("refund_line_items")){
                        val lineItemArray = refundObj.getJSONArray("refund_line_items")
                        requestJson.put("refund_line_items",lineItemArray)
                    }
                    if(refundObj.has("transactions")){
                        val transactionsArray = refundObj.getJSONArray("transactions")
                        // none calculated (nothing paid): the refund goes without a transaction
                        if(transactionsArray.length()>0){
                            for(i:Int in 0..transactionsArray.length()-1){
                                val transactionObj = transactionsArray.getJSONObject(i)
                                transactionObj.put("kind","refund")
                            }
                        }
                        requestJson.put("transactions",transactionsArray)
                    }
                    shippingObj.put("full_refund",true)
                    requestJson.put("shipping",shippingObj)
                    requestJson.put("notify",true)
                    requestJson.put("note","Order cancelled by the customer")
                    if(refundObj.has("currency")){
                        val currency = refundObj.getString("currency")
                        requestJson.put("currency",currency)
                    }
                    refundJsonRequest.put("refund",requestJson)

                    RefundRequest(this@MyOrdersDetailsActivity, url, getString(R.string.tag_source_screen_my_orders), refundJsonRequest)
                        .execute()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<String> {
                            override fun onComplete() {

                            }

                            override fun onSubscribe(d: Disposable) {

                            }

                            // success and failure both only dismiss the dialog; the screen is not
                            // redrawn and cancellable is not changed here.
                            override fun onNext(response: String) {
                                loadingDialog!!.dismiss()

                            }

                            override fun onError(e: Throwable) {
                                loadingDialog!!.dismiss()
                            }

                        })
                }else{
                    loadingDialog!!.dismiss()
                }
            }catch (e:Exception){
                loadingDialog!!.dismiss()
            }

    }

    /**
     * keeps the buttons whose conditions pass, in config order; an empty array gives
     * orderButtonsLength -1, so the loop breaks on its first check and an empty array comes back.
     * Each element must be a JSONObject or getJSONObject throws.
     */
    private fun filterButtons(orderButtons:JSONArray):JSONArray{
        val filteredButtons = JSONArray()
        var i = 0
        val orderButtonsLength = orderButtons.length() - 1

        while (i >= 0){
            if(i>orderButtonsLength) break
            val eachButton = orderButtons.getJSONObject(i++)
            val condition = shouldShowButton(eachButton)
            if(condition) {
                filteredButtons.put(eachButton)
            }
        }

        return filteredButtons
    }

    /**
     * a missing or JSON-null conditions key shows the button; otherwise checkConditions decides
     * with the order as object3, and a JSONException leaves the button shown. The order must
     * already be set.
     */
    private fun shouldShowButton(button: JSONObject):Boolean{
        var showButton = true
        if(!button.isNull("conditions")){
            try {
                val conditions = button.optJSONArray("conditions")
                val configModel = ConfigModel()
                configModel.object3 = order!!
                showButton = actionHelper.checkConditions(conditions, configModel)
            }catch (e:JSONException){
            }
        }

        return showButton
    }


    /**
     * fills each REPLACE_ token in turn, inserting values as they are except the order name, which
     * is URL-encoded, so a name like #1001 goes in as %231001. Customer tokens are filled only for
     * a logged-in user with a loaded customer and otherwise stay in the url.
     */
    @Throws(UnsupportedEncodingException::class)
    fun replaceUrlPlaceholders(urlParam:String):String{
        var url = urlParam

        if(Utility.getInstance(this@MyOrdersDetailsActivity).IsUserLoggedIn() && SDKUtility.getCustomer() !=null) {
            if (url.contains("REPLACE_CUSTOMER_EMAIL")) {
                val customerEmail = SDKUtility.getCustomer().email
                url = url.replace("REPLACE_CUSTOMER_EMAIL", customerEmail)
            }
            if(url.contains("REPLACE_CUSTOMER_ID")){
                val customerId = SDKUtility.getCustomer().id
                url = url.replace("REPLACE_CUSTOMER_ID", customerId)
            }
        }
        if(url.contains("REPLACE_STATUS_URL")){
            val statusUrl = order!!.statusUrl
            url = url.replace("REPLACE_STATUS_URL", statusUrl)
        }

        if(url.contains("REPLACE_ORDER_ID")) {
            url = url.replace("REPLACE_ORDER_ID", order!!.id.toString())
        }

        if(url.contains("REPLACE_ORDER_NAME")){
            val orderNameEncoded = URLEncoder.encode(order!!.name, "utf-8")
            url = url.replace("REPLACE_ORDER_NAME", orderNameEncoded)
        }

        if(url.contains("REPLACE_CUSTOMER_URL")){
            val customerUrl = order!!.customerUrl
            url = url.replace("REPLACE_CUSTOMER_URL", customerUrl)
        }

        if(url.contains("REPLACE_SHOP_DOMAIN")) {
            val myshopify_domain = AppConfig.clientBasicInfo.getMyshopify_domain()
            url = url.replace("REPLACE_SHOP_DOMAIN", myshopify_domain)
        }

        if(url.contains("REPLACE_TRACKING_URL")){
            // the first cached fulfillment's status url, or an empty string when no fulfillments
            // are cached or that url is null.
            val trackingUrl = order!!.fulfillmentItemList?.firstOrNull()?.statusUrl ?: ""
            url = url.replace("REPLACE_TRACKING_URL",trackingUrl)
        }
        return url
    }

    /**
     * sends an Order Viewed event with the order name, total and source screen; the currency is
     * the app's configured one, not read from the order, and any failure drops the event.
     */
    private fun trackOrderViewed(order: Customer.Order){
        try{
            val eventValues: MutableMap<String, Any> = LinkedHashMap()
            eventValues.put(getString(R.string.tag_analytics_macro_order_id), order.name.toString())
            eventValues.put("Amount", order.getTotalPrice().toString())
            eventValues.put(getString(R.string.tag_analytics_macro_source_screen), getString(R.string.tag_source_screen_my_orders))
            eventValues.put("Currency", AppConfig.clientBasicInfo.getCurrency())
            analyticsTracker.trackEvent("Order Viewed",eventValues)
        }catch (e: Exception){

        }
    }

    /**
     * refetches the order through OrderFetcher, using the current order's lastName as the id; a
     * response replaces order and runs populateViews again, an error leaves the old order on
     * screen.
     */
    private fun fetchOrderDetails(){
        val client = ShopifyClient.getInstance()
        val graphClient = SDKUtility.graphClient()
        val orderFetcher = OrderFetcher(client,graphClient,applicationContext,this@MyOrdersDetailsActivity.getString(R.string.tag_analytics_checkout))
        val storefrontId = order!!.lastName
        orderFetcher.fetchOrder(ID(storefrontId), object : Callbacks.OrderCallback<Customer.Order> {
            override fun onResponse(orderFetched: Customer.Order) {
                try {
                    this@MyOrdersDetailsActivity.setOrder(orderFetched)
                    populateViews()
                }catch (e:Exception){

                }
            }

            override fun onError(throwable: Throwable) {
                try {
                    val error = throwable.localizedMessage
                }catch (e:Exception){
                }
            }

        })
    }
}
