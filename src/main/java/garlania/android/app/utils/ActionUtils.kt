package garlania.android.app.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import ecommerce.plobalapps.shopify.common.SDKUtility
import garlania.android.app.MainMenuContainerActivity
import garlania.android.app.R
import org.json.JSONObject

/** Small actions the screens share. */
object ActionUtils {

    /** The layout a feature shows: its own layout id, or the fallback when it has none ("0" or empty). */
    fun resolveLayout(layoutId: String, fallbackLayoutId: String): String =
        if (layoutId.isNotEmpty() && layoutId != "0") layoutId else fallbackLayoutId

    /** Whether the signed-in customer has a first and a last name. */
    fun isProfileComplete(context: Context): Boolean {
        SDKUtility.getInstance(context)
        val customer = SDKUtility.getCustomer() ?: return false
        return !customer.firstName.isNullOrEmpty() && !customer.lastName.isNullOrEmpty()
    }

    /** Opens the notification inbox (container "31") under that title. */
    fun openNotificationInbox(activity: Activity, title: String) {
        val featureDetails = JSONObject()
            .put("feature_id", "31")
            .put("app_feature_id", "31")
            .put("feature_name", title)
            .put("container_id", "31")
        val intent = Intent(activity, MainMenuContainerActivity::class.java)
        intent.putExtra("feature_details", featureDetails.toString())
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }
}
