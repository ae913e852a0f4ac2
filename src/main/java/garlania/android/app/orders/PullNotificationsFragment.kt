/*
 * Shows the pull-notification list page by page and opens the target of a tapped notification.
 * onCreateView wires a RecyclerView with a pagination scroll listener. loadNotifications fetches
 * the page after lastNotificationId on an IO thread, appends it on the main thread and moves the
 * cursor to the last item's id. Meanwhile isLoading and isLastPage gate further requests from the
 * listener. When a first page arrives while the fragment is visible (markVisible) or hosted in a
 * container activity, markNotificationsRead zeroes the shared unread count and stores the visit
 * time. Failures and empty results go to showError, whose errorMode the retry button reads to
 * choose between reloading and leaving.
 */
package garlania.android.app.orders

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import ecommerce.plobalapps.shopify.cart2.notifications.NotificationFetcher
import privaza.android.baselib.utils.ApiKeys
import privaza.android.baselib.utils.AppConfig
import privaza.android.baselib.utils.ErrorReportTask
import privaza.android.baselib.NotificationModel
import privaza.android.baselib.customView.PALinearLayoutManager
import privaza.android.baselib.model.CategoryModel
import privaza.android.baselib.model.ConfigModel
import privaza.android.baselib.model.ProductModel
import garlania.android.app.MainMenuContainerActivity
import garlania.android.app.MainMenuTypeSeven
import garlania.android.app.R
import garlania.android.app.activities.ProductActivity
import garlania.android.app.activities.ProductDetailsActivity
import garlania.android.app.adapters.NotificationsAdapter
import garlania.android.app.utils.AppHelper
import garlania.android.app.utils.AppLogger
import garlania.android.app.common.FragmentCommunication
import garlania.android.app.utils.PaginationScrollListener
import garlania.android.app.databinding.FragmentPullNotificationsBinding

/**
 * The host activity must implement FragmentCommunication, since onCreateView casts to it without a
 * check and would throw ClassCastException otherwise.
 */
class PullNotificationsFragment : BaseFragment() {

    private val logTag: String = "PullNoti-"
    private var binding: FragmentPullNotificationsBinding? = null
    private var adapter: NotificationsAdapter? = null
    private var isInContainerActivity: Boolean = false
    private var callback: FragmentCommunication? = null
    private var appDetailsHelper: AppHelper? = null
    private var isActive: Boolean = false
    private var hasLoadedData: Boolean = false
    /**
     * What the error screen stands for: -1 no connection, 0 server failure, 1 empty list. 2 means
     * no error is pending, and the retry handler resets to it after acting.
     */
    private var errorMode: Int = 2

    // Pagination
    private val requestCode = 201
    /**
     * Read by the scroll listener: while isLoading is true no further page is requested, and once
     * a page comes back empty isLastPage stops paging until onCreateView clears it.
     */
    private var isLoading = false
    private var isLastPage = false
    private var pageSize = 10
    /**
     * Id of the last notification shown, sent to the fetcher as the paging cursor; empty means the
     * next fetch is for the first page.
     */
    private var lastNotificationId: String = ""
    /**
     * Held so onDestroy can cancel a fetch still in flight.
     */
    private var notificationsRequest: Disposable? = null

    override fun onCreateView(mInflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        AppLogger.log("${logTag}onCreateView")
        binding = DataBindingUtil.inflate(mInflater, R.layout.fragment_pull_notifications, group, false)
        val manager = PALinearLayoutManager(activity)
        val view = binding!!.root

        callback = activity as FragmentCommunication
        appDetailsHelper = AppHelper.getInstance()
        binding!!.notificationsList.layoutManager = manager
        binding!!.notificationsList.setHasFixedSize(true)
        val dividerItemDecoration = DividerItemDecoration(binding!!.notificationsList.context, DividerItemDecoration.VERTICAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(activity.baseContext, R.drawable.recylerview_gray_divider)!!)
        binding!!.notificationsList.addItemDecoration(dividerItemDecoration)
        // Row clicks look the item up by adapter position; a null item is ignored.
        adapter = NotificationsAdapter(activity) { view: View, position: Int ->
            val item = adapter!!.getItem(position)
            item?.let { openNotification(it) }
        }

        // Clearing the cursor makes the next load a first-page load, which hides the loading view
        // and may mark notifications read; the new list pages again from there.
        lastNotificationId = ""
        isLastPage = false
        binding!!.notificationsList.adapter = adapter
        // An adapter with no rows triggers the first fetch; otherwise the rows already present are
        // shown at once and the loading view is hidden.
        if (adapter!!.itemCount == 0) {
            loadNotifications()
        } else {
            if (binding!!.loadingView.visibility == View.VISIBLE) {
                binding!!.loadingView.visibility = View.GONE
            }
            binding!!.notificationsList.visibility = View.VISIBLE
        }
        binding!!.notificationsList.addOnScrollListener(PullNotificationsScrollListener(manager))

        // Compares simple class names, so a host named like MainMenuContainerActivity or
        // MainMenuTypeSeven counts as a container. That changes where the retry button goes and
        // lets a first page be marked read without markVisible.
        if (activity.javaClass.simpleName == MainMenuContainerActivity::class.java.simpleName
                || activity.javaClass.simpleName == MainMenuTypeSeven::class.java.simpleName) {
            isInContainerActivity = true
        }

        // With a connection, an empty-list screen (errorMode 1) leaves the list: a container host
        // finishes, otherwise the host is told to switch to the home tab, and any other error
        // reloads the first page. Without a connection the error screen comes back at once in mode
        // -1.
        binding!!.retryButton.setOnClickListener { v ->
            AppLogger.log("${logTag}error_screen_retry_btn")
            binding!!.errorContainer.visibility = View.GONE
            if (connectionHelper.isConnected()) {
                if (errorMode == 1) {
                    if (isInContainerActivity) {
                        activity.finish()
                    } else {
                        callback!!.navigate(activity.getString(R.string.config_shop_home), "change_tab_to_home")
                    }
                } else {
                    binding!!.loadingView.visibility = View.VISIBLE
                    loadNotifications()
                }
                errorMode = 2
            } else {
                errorMode = 2
                binding!!.loadingView.visibility = View.GONE
                val err = getString(R.string.check_internet)
                showError(-1, err)
            }
            v.startAnimation(fadeAnimation)
        }
        baseUtility.trackScreen(getString(R.string.source_screen_pull_notifications), activity)
        return view
    }

    /**
     * Only logs the request code; a failure while logging is reported instead of thrown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try { AppLogger.log("${logTag}onActivityResult-requestCode-$requestCode") }
        catch (ex: Exception) { ErrorReportTask(activity, ex, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, javaClass.simpleName).execute() }
    }

    override fun onResume() {
        AppLogger.log("${logTag}onResume")
        super.onResume()
    }

    /**
     * Called for the first page from onCreateView and the retry button, and for later pages from
     * the scroll listener; lastNotificationId decides which. Without a connection nothing is
     * fetched: an empty list shows the no-connection screen, a non-empty one just resets its
     * footer, and isLoading keeps its value.
     */
    fun loadNotifications() {
        if (connectionHelper.isConnected()) {
            isLoading = true
            if (lastNotificationId == null) lastNotificationId = ""
            val notificationFetcher = NotificationFetcher(activity.applicationContext, "")
            // The fetch runs on the IO scheduler and results arrive on the main thread, so the
            // callbacks below may touch the views.
            notificationsRequest = notificationFetcher.fetch(lastNotificationId).observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribeWith(object : DisposableObserver<Any>() {
                        override fun onNext(obj: Any) {
                            // An emission that is not an ArrayList throws ClassCastException here.
                            handleNotifications(obj as ArrayList<NotificationModel>)
                        }

                        private fun handleNotifications(notifications: ArrayList<NotificationModel>) {
                            // A non-empty cursor means this was a later page, so the footer shown
                            // by loadNextPage is reset; a first page instead hides the full-screen
                            // loading view.
                            if (!TextUtils.isEmpty(lastNotificationId)) {
                                adapter!!.resetFooter()
                            } else {
                                if (binding!!.loadingView.visibility == View.VISIBLE) {
                                    binding!!.loadingView.visibility = View.GONE
                                }
                            }
                            if (notifications.size > 0) {
                                adapter!!.addItems(notifications)
                                hasLoadedData = true
                                // Example: with 10 rows already and 10 added, the id at index 19
                                // becomes the next cursor. It is assigned only after the check
                                // below, so that check still sees the empty cursor of a first
                                // page.
                                var notiId = adapter!!.getItem(adapter!!.itemCount - 1).notificationId
                                if (TextUtils.isEmpty(lastNotificationId)) {
                                    // Only the first page marks read, and only once the fragment
                                    // was made visible or sits in a container host; otherwise
                                    // markVisible does it later, because hasLoadedData is now
                                    // true.
                                    if (isActive || isInContainerActivity) {
                                        markNotificationsRead()
                                    }
                                }
                                lastNotificationId = notiId
                            } else {
                                // An empty page ends paging: the loading footer goes if there are
                                // rows, and isLastPage stops the listener from asking again.
                                if (adapter!!.itemCount > 0) {
                                    adapter!!.removeLoadingFooter()
                                }
                                isLastPage = true
                            }
                            isLoading = false
                            // A list still empty after the response shows the empty screen in mode
                            // 1, whose button leaves the list instead of retrying.
                            if ((adapter!!.itemCount > 0)) {
                                binding!!.notificationsList.visibility = View.VISIBLE
                            } else {
                                val message = getString(R.string.no_notifications)
                                showError(1, message)
                            }
                        }

                        // Clears isLoading so paging can resume. With no rows the error screen
                        // tells a server failure (mode 0) from a lost connection (mode -1); with
                        // rows only the footer is reset and the list stays.
                        override fun onError(e: Throwable) {
                            isLoading = false
                            if ((adapter!!.itemCount == 0)) {
                                if (connectionHelper.isConnected()) {
                                    val err = getString(R.string.base_url_failure)
                                    showError(0, err)
                                } else {
                                    val err = getString(R.string.check_internet)
                                    showError(-1, err)
                                }
                            } else {
                                adapter!!.resetFooter()
                            }
                        }

                        override fun onComplete() {}
                    })

        } else {
            if ((adapter!!.itemCount) == 0) {
                val err = getString(R.string.check_internet)
                showError(-1, err)
            } else {
                adapter!!.resetFooter()
            }
        }
    }

    /**
     * Stores mode for the retry button and swaps the loading view for the error container. Modes
     * below 1 get a try-again label with the image hidden but still taking space; mode 1 shows the
     * empty image and a continue-shopping label. A null or empty message leaves the previous text.
     */
    private fun showError(mode: Int, response: String?) {
        errorMode = mode
        binding!!.loadingView.visibility = View.GONE
        binding!!.errorContainer.visibility = View.VISIBLE
        if (!TextUtils.isEmpty(response)) {
            binding!!.errorText.text = response
        }
        if (mode < 1) {
            binding!!.retryButton.text = getString(R.string.tryagain)
            binding!!.emptyImage.visibility = View.INVISIBLE
        } else {
            binding!!.emptyImage.visibility = View.VISIBLE
            binding!!.retryButton.text = getString(R.string.continue_shopping)
        }
    }

    /**
     * Dispatches on the type: collections open ProductActivity with a CategoryModel, and products
     * open ProductDetailsActivity with a ProductModel. The type equal to the external_webview
     * string opens value as a URL in a Custom Tab, and feature_link hands decoded JSON to
     * openFeatureLink. A blank or unknown type does nothing.
     */
    private fun openNotification(notificationModel: NotificationModel) {
        if (!TextUtils.isEmpty(notificationModel.type)) {
            val type = notificationModel.type
            if ((type == "collections")) {
                val categoryIntent = Intent(activity, ProductActivity::class.java)
                categoryIntent.putExtra("ID", notificationModel.value)
                categoryIntent.putExtra(getString(R.string.title), notificationModel.title)
                val category_model = CategoryModel()
                category_model.setCategory_id(notificationModel.value)
                category_model.setCategory_name(notificationModel.title)
                categoryIntent.putExtra(getString(R.string.categorymodel), category_model)
                startActivity(categoryIntent)
            } else if ((type == "products")) {
                val intent = Intent(activity, ProductDetailsActivity::class.java)
                val productModal = ProductModel()
                productModal.setProduct_id(notificationModel.value)
                productModal.setTitle(notificationModel.title)
                intent.putExtra("TAG", productModal)
                intent.putExtra("ID", 0)
                startActivity(intent)
            } else if ((type == getString(R.string.external_webview))) {
                val url = Uri.parse(notificationModel.value)
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(baseUtility.themeColor)
                builder.setShowTitle(true)
                builder.setCloseButtonIcon(BitmapFactory.decodeResource(resources, R.drawable.back_arrow))
                builder.addDefaultShareMenuItem()
                val customTabsIntent = builder.build()
                customTabsIntent.launchUrl(activity, url)
                activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
            } else if ((type == "feature_link") && !TextUtils.isEmpty(notificationModel.value)) {
                try {
                    // value goes through baseUtility.decodeValue first, and an empty result opens
                    // nothing; JSON lacking app_feature_id, feature_id or feature_name throws
                    // JSONException.
                    var value = baseUtility.decodeValue(notificationModel.value)
                    if (!TextUtils.isEmpty(value)) {
                        val data = JSONObject(value)
                        val app_feature_id = data.getString("app_feature_id")
                        val feature_id = data.getString("feature_id")
                        val feature_name = data.getString("feature_name")
                        // The link's own feature decides how it opens; the fragment-wide flag, which
                        // also decides the empty screen's button and the marking read, is put back after.
                        val hostIsContainer = isInContainerActivity
                        isInContainerActivity = baseUtility.isContainerFeature(app_feature_id)
                        openFeatureLink(data, feature_id, app_feature_id, feature_name)
                        isInContainerActivity = hostIsContainer
                    }
                } catch (ex: Exception) {
                    // a link whose value is not a feature's JSON opens nothing
                    ErrorReportTask(activity, ex, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, javaClass.simpleName).execute()
                }
            }
        }
    }


    /**
     * Adds a container_id to the feature JSON for the known feature ids, compared ignoring case
     * against config strings plus the literal 31, and leaves others without one. It then opens the
     * feature and logs the feature-linked event only if neither step throws; any exception is
     * reported and swallowed.
     */
    fun openFeatureLink(jsonObject: JSONObject, feature_id: String, app_feature_id: String, feature_name: String) {
        try {
            if (getString(R.string.config_shop_more).equals(feature_id, true)) {
                jsonObject.put("container_id", "7")
            } else if (getString(R.string.config_shop_profile).equals(feature_id, true)) {
                jsonObject.put("container_id", "5")
            } else if (getString(R.string.config_shop_cart).equals(feature_id, true)) {
                jsonObject.put("container_id", "2")
            } else if (getString(R.string.config_shop_categories).equals(feature_id, true)) {
                jsonObject.put("container_id", "CONTAINER_CATEGORY")
            } else if (getString(R.string.config_shop_home).equals(feature_id, true)) {
                jsonObject.put("container_id", "8")
            } else if (getString(R.string.config_shop_image_gallery).equals(feature_id, true)) {
                jsonObject.put("container_id", "CONTAINER_IMAGES_GRID")
            } else if ("31".equals(feature_id, true)) {
                jsonObject.put("container_id", "31")
            }
            // openNotification sets this flag from the linked feature just before the call, so
            // here it reflects the feature rather than the host: true starts
            // MainMenuContainerActivity with the JSON as feature_details, false asks the host to
            // navigate to app_feature_id.
            if (isInContainerActivity) {
                val bundle = Bundle()
                bundle.putString("app_details", appDetailsHelper!!.getAppDetails(activity).toString())
                bundle.putString("feature_details", jsonObject.toString())
                bundle.putString("app_feature_id", app_feature_id)
                val intent = Intent(activity, MainMenuContainerActivity::class.java)
                intent.putExtra("feature_details", jsonObject.toString())
                activity.startActivity(intent)
            } else {
                val configModel = ConfigModel()
                callback!!.navigate(app_feature_id, "more_page", configModel)
            }
            eventLogger.sendFeatureLinkedEvent(activity, app_feature_id, feature_name, getString(R.string.source_screen_pull_notifications))
        } catch (ex: Exception) {
            ErrorReportTask(activity, ex, ApiKeys.ERROR_REPORT_KEY, ApiKeys.ERROR_REPORT_TOKEN, javaClass.simpleName).execute()
        }
    }

    // Mark Notifications
    fun markVisible() {
        // If a page already loaded, marks read now; otherwise the first page's handler does it,
        // because isActive is now true. Only onDestroy sets isActive back to false.
        isActive = true
        if (hasLoadedData) {
            markNotificationsRead()
        }
    }

    fun markNotificationsRead() {
        // The count is zeroed and the local broadcast sent only when it was non-zero, so listeners
        // are not woken for nothing.
        if (AppConfig.notificationCount != 0) {
            AppConfig.notificationCount = 0
            val i = Intent("pull_notifications_update_broadcast")
            LocalBroadcastManager.getInstance(activity).sendBroadcast(i)
        }
        val now = Date()
        val calendar = Calendar.getInstance()
        calendar.setTime(now)
        // The current time is always stored in epoch seconds, e.g. 1,700,000,000,000 ms becomes
        // 1,700,000,000, and commit writes it synchronously.
        prefsEditor.putLong("last_visited_notification_id", TimeUnit.MILLISECONDS.toSeconds(calendar.timeInMillis))
        prefsEditor.commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        isActive = false
        // a page still on its way would land on a fragment that is gone
        notificationsRequest?.dispose()
    }

    /**
     * Bridges PaginationScrollListener to the fragment's paging flags; loadNextPage shows the
     * footer row before fetching, so a later-page response has a footer to reset or remove.
     */
    inner class PullNotificationsScrollListener(private val linearManager: PALinearLayoutManager) : PaginationScrollListener(linearManager) {
        override fun isLastPage(): Boolean {
            return this@PullNotificationsFragment.isLastPage
        }

        override fun isLoading(): Boolean {
            return this@PullNotificationsFragment.isLoading
        }

        override fun loadNextPage() {
            adapter!!.showLoadingFooter()
            loadNotifications()


        }
    }

    companion object

}
