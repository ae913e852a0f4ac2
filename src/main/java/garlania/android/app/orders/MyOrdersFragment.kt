/*
 * Shows the signed-in customer's orders in a paged RecyclerView list and opens a detail screen for
 * each order. initOrders either starts the first fetch or sends the user to LoginActivity.
 * fetchOrders runs OrdersFetchTask, and its callback updates customerId, hasMore and isLoading,
 * then creates or extends OrdersAdapter. The scroll listener reads hasMore and isLoading to decide
 * when to fetch again, and the adapter's footer row reads hasMore and the connection state.
 * onActivityResult restarts fetching after login and swaps an order returned from the details
 * screen into the list in place.
 */
package garlania.android.app.orders

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.squareup.picasso.Picasso

import ecommerce.plobalapps.shopify.model.Customer.Order
import ecommerce.plobalapps.shopify.cart2.OrdersFetchTask
import ecommerce.plobalapps.shopify.common.SDKUtility
import ecommerce.plobalapps.shopify.common.Utility

import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.customView.DotProgressBar
import privaza.android.baselib.model.ConfigModel

import garlania.android.app.AppIds
import garlania.android.app.MyApplication
import garlania.android.app.R
import garlania.android.app.activities.LoginActivity
import garlania.android.app.activities.MyOrdersDetailsActivity
import garlania.android.app.databinding.MyOrdersBinding
import garlania.android.app.utils.AppLogger
import garlania.android.app.utils.EndlessScrollListener

class MyOrdersFragment : BaseFragment() {
    override fun onCreateView(
        mInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        AppLogger.log(TAG + "onCreateView")
        // binding must be assigned before initOrders, because initOrders reads binding.ordersList.
        binding = DataBindingUtil.inflate(mInflater, R.layout.fragment_my_orders, container, false)
        // initOrders assigns the lateinit layoutManager, which the scroll listener below is
        // constructed with. Calling it later would throw on the uninitialized property.
        initOrders()
        binding.ordersList.addOnScrollListener(object : EndlessScrollListener(layoutManager) {
            // Reports the flag set from the last response, so the listener stops asking for pages
            // once the last one has arrived.
            override fun hasMoreItems(): Boolean {
                return hasMore
            }

            // Reports whether a fetch started by fetchOrders is still waiting for its callback.
            override fun isLoadingItems(): Boolean {
                return isLoading
            }

            override fun onLoadMore() {
                // When offline no request is made. Redrawing the list lets the footer switch to
                // its end state, which shows the check-internet text while offline.
                if (connectionHelper.isConnected()) {
                    fetchOrders()
                } else {
                    ordersAdapter!!.notifyDataSetChanged()
                }
            }
        })
        baseUtility.trackScreen(
            getString(R.string.tag_analytics_my_order_details),
            activity
        )
        return binding.root
    }

    private fun initOrders() {
        layoutManager = LinearLayoutManager(activity)
        binding.ordersList.setLayoutManager(layoutManager)
        binding.ordersList.setNestedScrollingEnabled(false)
        binding.ordersList.setHasFixedSize(true);
        // Read once here. onBindViewHolder uses it to choose between currency-aware and plain
        // price formatting.
        shopifyCurrency =
            prefs.getBoolean(getString(R.string.tag_shopify_currency), false)
        val isLoggedIn =
            Utility.getInstance(activity.applicationContext).IsUserLoggedIn()
        // Orders are fetched only when the user is logged in and a customer object is present.
        // Otherwise LoginActivity is opened unless checkOtpLogin returns true, in which case
        // nothing starts here.
        if (isLoggedIn && SDKUtility.getCustomer() != null) {
            fetchOrders()
        } else {
            if (!MyApplication.getInstance().checkOtpLogin(
                    requireActivity()
                )
            ) {
                val intent =
                    Intent(activity, LoginActivity::class.java)
                intent.putExtra(
                    getString(R.string.tag_analytics_macro_source_screen),
                    getString(R.string.tag_source_screen_my_orders)
                )
                intent.putExtra("is_guest_login", false)
                // The outcome arrives in onActivityResult under LOGIN_REQUEST, which either
                // refreshes the list or finishes the host activity.
                startActivityForResult(intent, LOGIN_REQUEST)
                activity.overridePendingTransition(
                    R.anim.shopify_right_in,
                    R.anim.shopify_left_out
                )
            }
        }
    }

    /**
     * Assigned in initOrders and shared with the scroll listener created in onCreateView.
     */
    private lateinit var layoutManager: LinearLayoutManager


    private fun fetchOrders() {
        // Set before the task runs. Both callbacks clear it, and isLoadingItems exposes it to the
        // scroll listener in the meantime.
        isLoading = true
        val client = OrdersFetchTask(
            activity,
            customerId,
            object : TaskCallback {
                override fun onTaskCompleted(response: Any) {
                    isLoading = false
                    val configModel = response as ConfigModel
                    // When present, object2 replaces customerId, and that new value is passed to
                    // the next OrdersFetchTask.
                    if (configModel.object2 != null) {
                        customerId = configModel.object2 as String
                    }
                    // object3 is inverted. For example, object3 = true gives hasMore = false, so
                    // the footer shows its end state and the listener gets false from
                    // hasMoreItems.
                    hasMore = !(configModel.object3 as Boolean)
                    val orders: ArrayList<Order> = configModel.object1
                            as ArrayList<Order>
                    binding.progressLayout.visibility =
                        View.GONE
                    binding.ordersList.visibility =
                        View.VISIBLE
                    binding.errorLayout.errorContainer.visibility = View.GONE
                    // The first non-empty page creates the adapter and attaches it. Later pages
                    // are appended through addOrders. An empty page leaves existing rows alone and
                    // shows the no-orders view only when no rows exist yet.
                    if (orders.size > 0) {
                        if (ordersAdapter == null) {
                            ordersAdapter =
                                OrdersAdapter(
                                    activity,
                                    orders
                                )
                            binding.ordersList.adapter= ordersAdapter
                        } else {
                            ordersAdapter?.addOrders(orders)
                        }
                    } else if (ordersAdapter == null
                        || ordersAdapter?.orders == null
                        || ordersAdapter?.orders!!.size <= 0
                    ) {
                        // Show No orders view
                        showErrorView(false)
                    }
                }

                override fun onTaskFailed(response: Any) {
                    isLoading = false
                    // When offline, the error view is shown, and in that state showErrorView makes
                    // the retry button visible. When online, only the progress layout is hidden,
                    // and the list is revealed only if an adapter already holds rows.
                    if (!connectionHelper.isConnected()) {
                        showErrorView(false)
                    } else {
                        binding.progressLayout.visibility =
                            View.GONE
                        if (ordersAdapter != null) {
                            binding.ordersList.visibility =
                                View.VISIBLE
                        }
                    }
                }
            }
        )
        client.execute()
    }

    /**
     * With true, only the retry button is shown. With false, the retry button appears only when
     * offline, and the message is either the no-orders text or the check-internet text depending
     * on the connection.
     */
    private fun showErrorView(isShowretryView: Boolean) {
        AppLogger.log(TAG + "showErrorView-isShowretryView" + isShowretryView)
        binding.progressLayout.visibility =
            View.GONE
        binding.ordersList.visibility = View.GONE
        binding.errorLayout.errorContainer.visibility =
            View.VISIBLE
        if (isShowretryView) {
            binding.errorLayout.retryButton.visibility =
                View.VISIBLE
            binding.errorLayout.loadingView.visibility =
                View.GONE
        } else {
            binding.errorLayout.retryButton.visibility =
                View.GONE
            binding.errorLayout.loadingView.visibility =
                View.GONE
            if (connectionHelper.isConnected()) {
                binding.errorLayout.errorText.text =
                    getString(R.string.no_track_order)
            } else {
                binding.errorLayout.retryButton.visibility =
                    View.VISIBLE
                binding.errorLayout.errorText.text =
                    getString(R.string.check_internet)
            }
        }
        // The listener is set again on every call, replacing the previous one on the same button.
        binding.errorLayout.retryButton.setOnClickListener { v: View -> onRetryClicked(v) }
    }

    private fun onRetryClicked(v: View) {
        // When online, the loader replaces the error view and a new fetch starts. When offline,
        // only the message is refreshed. The fade animation runs in both cases.
        if (connectionHelper.isConnected()) {
            binding.progressLayout.visibility =
                View.VISIBLE
            binding.errorLayout.errorContainer.visibility =
                View.GONE
            // Show Loader Animation
            fetchOrders()
        } else {
            binding.errorLayout.errorText.text =
                getString(R.string.check_internet)
        }
        v.startAnimation(fadeAnimation)
    }

    override fun onResume() {
        AppLogger.log(TAG + "onResume")
        super.onResume()
    }

    private lateinit var binding: MyOrdersBinding
    /**
     * Stays null until the first response that contains orders.
     */
    var ordersAdapter: OrdersAdapter? = null

    /**
     * Starts empty and is then overwritten by object2 of each response that carries one.
     */
    private var customerId = ""
    private var isLoading = false
    /**
     * Starts false, so the scroll listener gets no more-items signal before the first response
     * arrives.
     */
    private var hasMore = false

    var shopifyCurrency = false
        /**
         * Only initOrders writes this value. Other classes may read it.
         */
        private set

    /**
     * Shows one row per order followed by a single footer row. It holds the same list object that
     * fetchOrders passed in, and addOrders and onActivityResult later change that list.
     */
    inner class OrdersAdapter(
        mContext: Context,
        orders: ArrayList<Order>?
    ) : RecyclerView.Adapter<ViewHolder>() {
        private val context: Context = mContext
        private val requestManager: Picasso
        /**
         * These view-type constants are compared in onCreateViewHolder, onBindViewHolder and
         * getItemViewType.
         */
        private val orderViewType = 1
        private val footerViewType = 2
        /**
         * The number of footer rows added to the order count in getItemCount.
         */
        private val footerCount = 1
       val  orders: ArrayList<Order>?

        init {
            requestManager = Picasso.with(mContext)
            this.orders = orders
        }

        /**
         * Does nothing when the list is null. Otherwise it appends the rows and redraws the whole
         * list, including the footer.
         */
        fun addOrders(orderArrayList: ArrayList<Order>) {
            if (orders != null) {
                orders.addAll(orderArrayList)
                notifyDataSetChanged()
            }
        }


        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder
        { // create a new view
            // Rows are inflated without a parent. Any view type other than footer falls back to an
            // order row.
            if (viewType == footerViewType) {
                val v = activity.layoutInflater.inflate(
                    R.layout.home_page_footer,
                    null
                )
                return FooterViewHolder(v)
            } else if (viewType == orderViewType) {
                val v = activity.layoutInflater.inflate(
                    R.layout.my_orders_new_layout,
                    null
                )
                return OrderViewHolder(v)
            }
            val v = activity.layoutInflater.inflate(
                R.layout.my_orders_new_layout,
                null
            )
            return OrderViewHolder(v)
        }


        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The position decides the view type, so the footer is always the index right after
            // the last order.
            val viewType = getItemViewType(position)
            if (viewType == orderViewType) {
                val orderHolder =
                    holder as OrderViewHolder
                orderHolder.orderCell
                    .setVisibility(View.VISIBLE)
                val order =
                    orders!![position]
                orderHolder.orderIdText.text = String.format(
                    getString(R.string.myorders_tab_order_no),
                    order!!.name
                )
                val date = order.processedAt
                val dateFormat =
                    java.text.SimpleDateFormat("dd MMM yyyy")
                // Formats the date as a two-digit day, a short month name and a four-digit year in
                // the default locale.
                val strDate = dateFormat.format(date)
                // Prefixed with a separator so the date reads as a continuation of the order
                // number text.
                orderHolder.orderDateText.text = " | $strDate"
                val lineItems = order.lineItems
                orderHolder.orderItemText.text =
                    getString(R.string.item) + " " + lineItems.size
                if (shopifyCurrency) {
                    orderHolder.orderTotalText.text = baseUtility.formatPriceWithCurrency(
                        order.currencyCode,
                        order.totalPrice.toString()
                    )
                } else {
                    orderHolder.orderTotalText.text = baseUtility.formatPrice(
                        order.totalPrice.toString()
                    )
                }
                // The status is built as HTML with a black bold value. The raw status is
                // lowercased and then passed to toTitleCase.
                if (order.fulfillmentStatus != null) {
                    var status =
                        getString(R.string.fulfillment_status) + " : <font color='#000000'><strong> " + baseUtility.toTitleCase(
                            order.fulfillmentStatus!!.lowercase()
                        ) + "</strong></font>"
                    // Replaces every underscore in the whole string. For example, a status of
                    // ON_HOLD becomes on_hold and then has its underscore turned into a space
                    // after title-casing.
                    status = status.replace("_".toRegex(), " ")
                    orderHolder.fulfillmentStatusText.text = Html.fromHtml(status)
                }

                // The position is captured at bind time and sent as the "Position" extra.
                // onActivityResult uses it to put the returned order back at that index.
                orderHolder.orderCell.setOnClickListener { v: View ->
                    openOrderDetails(
                        order,
                        position,
                        v
                    )
                }
                orderHolder.itemView.tag = orderHolder
            } else if (viewType == footerViewType) {
                val footerHolder =
                    holder as FooterViewHolder
                // With no more pages the footer shows its end state; while more pages exist it
                // shows the loader when a connection exists.
                if (!hasMore) {
                    footerHolder.showEndState(position, context)
                } else {
                    if (connectionHelper.isConnected()) {
                        footerHolder.showLoading(position, context)
                    } else {
                        footerHolder.showEndState(position, context)
                    }
                }
            }
        }

        private fun openOrderDetails(
            order: Order,
            position: Int,
            v: View
        ) {
            // The order travels as a parcelable extra. The details screen's result is handled
            // under REQUEST_ORDER_DETAILS.
            val intent =
                Intent(activity, MyOrdersDetailsActivity::class.java)
            intent.putExtra("extra_details", order)
            intent.putExtra("Position", position)
            startActivityForResult(intent, REQUEST_ORDER_DETAILS)
            activity.overridePendingTransition(
                R.anim.shopify_right_in,
                R.anim.shopify_left_out
            )
        }

        internal inner class FooterViewHolder(itemView: View) :
            ViewHolder(itemView) {
            /**
             * Shows the dot loader and hides the status text.
             */
            fun showLoading(position: Int, context: Context) {
                var progressBar: DotProgressBar =
                    itemView.findViewById(AppIds.LoadingIds.progressBar)
                progressBar.setVisibility(View.VISIBLE)
                var statusText: TextView =
                    itemView.findViewById(AppIds.LoadingIds.statusText)
                statusText.setVisibility(View.GONE)
            }

            /**
             * Hides the loader and shows a message: the no-more-orders text when online, or the
             * check-internet text when offline.
             */
            fun showEndState(position: Int, context: Context) {
                var progressBar: DotProgressBar =
                    itemView.findViewById(AppIds.LoadingIds.progressBar)
                progressBar.setVisibility(View.GONE)
                var statusText: TextView =
                    itemView.findViewById(AppIds.LoadingIds.statusText)
                statusText.setVisibility(View.VISIBLE)
                if (connectionHelper.isConnected()) {
                    statusText.setText(this@OrdersAdapter.context.getString(R.string.no_more_order))
                } else {
                    statusText.setText(this@OrdersAdapter.context.getString(R.string.check_internet))
                }
            }

        }

        /**
         * With three orders, rows 0 to 2 are orders and row 3 is the footer. The position-0 rule
         * applies only to an empty or null list, where getItemCount already returns 0.
         */
        fun isFooterPosition(position: Int): Boolean {
            return if (orders != null && orders.size > 0) { //since footer only 1
                position == orders.size
            } else position == 0 // footer at last
        }

        override fun getItemViewType(position: Int): Int {
            return if (isFooterPosition(position)) {
                footerViewType
            } else orderViewType
        }

        override fun getItemCount(): Int {
            // A non-empty list gets one extra row for the footer. For example, five orders give
            // six rows. An empty or null list gives zero rows, so no footer is drawn.
            return if (orders != null && orders.size > 0) orders.size + footerCount else 0
        }

        inner class OrderViewHolder(v: View) : ViewHolder(v) {
            private val productDetailsLayout: RelativeLayout
            val orderCell: RelativeLayout
            val orderIdText: TextView
            val orderDateText: TextView
            val orderTotalText: TextView
            val orderItemText: TextView
            private val financialStatusText: TextView
            val fulfillmentStatusText: TextView
            private val orderListLayout: LinearLayout
            private val progressBarLayout: RelativeLayout

            init {
                // All views are looked up once per holder, and onBindViewHolder then reuses them
                // for every order bound to it.
                productDetailsLayout =
                    itemView.findViewById<View>(R.id.my_orders_product_details_RelativeLayout) as RelativeLayout
                orderCell =
                    itemView.findViewById<View>(R.id.relative_myorder_cell) as RelativeLayout
                orderIdText =
                    itemView.findViewById<View>(R.id.textview_orderId) as TextView
                orderDateText =
                    itemView.findViewById<View>(R.id.textview_order_date) as TextView
                orderTotalText =
                    itemView.findViewById<View>(R.id.textview_order_total) as TextView
                orderItemText =
                    itemView.findViewById<View>(R.id.textview_order_item) as TextView
                financialStatusText =
                    itemView.findViewById<View>(R.id.textView_financialStatus) as TextView
                fulfillmentStatusText =
                    itemView.findViewById<View>(R.id.textView_fulfillmentStatus) as TextView
                orderListLayout =
                    itemView.findViewById<View>(R.id.linearLayout_order_list) as LinearLayout
                progressBarLayout =
                    itemView.findViewById<View>(R.id.layout_order_progress_bar) as RelativeLayout
                // The fulfillment text is forced visible only when isFulfillmentStatusVisible
                // returns true. Otherwise it keeps the visibility set in the layout.
                if (baseUtility.isFulfillmentStatusVisible()) {
                    fulfillmentStatusText.visibility = View.VISIBLE
                }
            }
        }
    }


    /**
     * Called after a login result. It fetches when online and otherwise shows the error view,
     * which offers retry while offline.
     */
    private fun refreshAfterLogin() {
        if (connectionHelper.isConnected()) {
            fetchOrders()
        } else {
            showErrorView(false)
        }
    }


    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        // Any exception raised while handling a result is caught below, including one from the
        // ordersAdapter!! calls when no adapter exists.
        try {
            when (requestCode) {
                LOGIN_REQUEST ->
                    if (intent != null) {
                        val resultLogin =
                            intent.getIntExtra("login", 0)
                        if (resultLogin == 10) {
                            // The refresh is posted to the UI thread because fetchOrders and
                            // showErrorView change views.
                            activity.runOnUiThread { refreshAfterLogin() }
                        }
                    } else {
                        activity.finish()
                    }

                REQUEST_ORDER_DETAILS -> if (intent != null) {
                    // Falls back to -1 when the extra is absent, and -1 then skips the
                    // replacement.
                    val position =
                        if (intent.hasExtra("Position")) intent.getIntExtra(
                            "Position",
                            -1
                        ) else -1
                    if (position != -1 && intent.hasExtra("extra_details")) {
                        val order =
                            intent.getParcelableExtra<Order>("extra_details")
                        if (order != null) {
                            // Removing and re-adding at the same index replaces the order in
                            // place. Only that row is then rebound.
                            ordersAdapter!!.orders!!.removeAt(position)
                            ordersAdapter!!.orders!!.add(
                                position,
                                order
                            )
                            ordersAdapter!!.notifyItemChanged(position)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // errors while handling the result are ignored
        }
    }


    companion object {
        /**
         * These request codes tell onActivityResult which screen returned: the details screen or
         * LoginActivity.
         */
        private const val REQUEST_ORDER_DETAILS =
            302
        private val LOGIN_REQUEST = 201
        private const val TAG = "Settings-"
    }
}
