package garlania.android.app.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import ecommerce.plobalapps.shopify.common.SDKUtility
import garlania.android.app.MainMenuContainerActivity
import garlania.android.app.R
import org.json.JSONObject
import privaza.android.baselib.customView.DotProgressBar

/** Small actions the screens share. */
object ActionUtils {

    /** The layout a feature shows: its own layout id, or the fallback when it has none ("0" or empty). */
    fun resolveLayout(layoutId: String, fallbackLayoutId: String): String =
        if (layoutId.isNotEmpty() && layoutId != "0") layoutId else fallbackLayoutId

    /** Whether the signed-in customer has a first and a last name. */
    fun isProfileComplete(context: Context): Boolean {
        // The returned instance is not used. The call comes before the static getCustomer, in the
        // same order as getAppData.
        SDKUtility.getInstance(context)
        val customer = SDKUtility.getCustomer() ?: return false
        // A name of only spaces passes; only a null or empty name fails.
        return !customer.firstName.isNullOrEmpty() && !customer.lastName.isNullOrEmpty()
    }

    /** Opens the notification inbox (container "31") under that title. */
    fun openNotificationInbox(activity: Activity, title: String) {
        // createFragment picks the screen by container_id, and "31" gives
        // PullNotificationsFragment.
        val featureDetails = JSONObject()
            .put("feature_id", "31")
            .put("app_feature_id", "31")
            .put("feature_name", title)
            .put("container_id", "31")
        val intent = Intent(activity, MainMenuContainerActivity::class.java)
        // JSONObject is not Parcelable, so the details travel as their string form.
        intent.putExtra("feature_details", featureDetails.toString())
        activity.startActivity(intent)
        // The transition applies only when called right after startActivity.
        activity.overridePendingTransition(R.anim.shopify_right_in, R.anim.shopify_left_out)
    }

    /** A dialog with a loader and the message; a touch outside does not close it. */
    fun createLoaderDialog(activity: Activity, message: String, inflater: LayoutInflater): AlertDialog {
        // With no parent given, the root's layout_ attributes are dropped. The dialog becomes the
        // parent.
        val view = inflater.inflate(R.layout.dialog_loader, null)
        view.findViewById<TextView>(R.id.loader_message).text = message
        return AlertDialog.Builder(activity).setView(view).setCancelable(false).create()
    }

    /** Loads the image at url into imageView; the progress bar shows until it is there, a failure shows the no-image art. */
    @JvmStatic
    @JvmOverloads
    fun loadImage(context: Context, imageView: ImageView, url: String?, progressBar: DotProgressBar? = null) {
        // A null or empty URL sends no request and leaves the progress bar as it was.
        if (url.isNullOrEmpty()) {
            imageView.setImageResource(R.drawable.icon_product_no_image)
            return
        }
        progressBar?.visibility = View.VISIBLE
        // Both callbacks hide the bar, so it never stays visible once the load ends either way.
        Picasso.with(context).load(url).error(R.drawable.icon_product_no_image).into(imageView, object : Callback {
            override fun onSuccess() {
                progressBar?.visibility = View.GONE
            }

            override fun onError() {
                progressBar?.visibility = View.GONE
            }
        })
    }
}
