package garlania.android.app.activities

import android.view.View
import android.widget.TextView
import ecommerce.plobalapps.shopify.model.Checkout2
import privaza.android.baselib.callbacks.TaskCallback
import privaza.android.baselib.customView.DotProgressBar

/**
 * The shipping rates read again after an offer changed the checkout: the rate chosen before stays
 * chosen (or the first one), the offer sheet's controls come back and the sheet closes.
 */
class ShippingRatesCallback(
    private val dotProgressBar: DotProgressBar?,
    private val statusView: TextView?,
    private val shippingRate: Checkout2.ShippingRate?,
    private val activity: SinglePageCheckoutActivity,
) : TaskCallback {

    /**
     * With no progress bar or status view, only the sheet and the offers flag are reset.
     */
    constructor(shippingRate: Checkout2.ShippingRate?, activity: SinglePageCheckoutActivity) :
        this(null, null, shippingRate, activity)

    override fun onTaskCompleted(response: Any) {
        // A response that is not a List throws here, and elements that are not ShippingRate are
        // dropped.
        val rates = (response as List<*>).filterIsInstance<Checkout2.ShippingRate>()
        // The earlier rate is kept by its handle, else the first rate is taken; with no rates at
        // all the checkout reloads.
        val rate = rates.firstOrNull { it.handle == shippingRate?.handle } ?: rates.firstOrNull()
        finish()
        if (rate != null) activity.onSelectionChanged("selected_shipping_rate", rate) else activity.loadCheckout()
    }

    override fun onTaskFailed(response: Any) {
        finish()
        activity.loadCheckout()
    }

    private fun finish() {
        dotProgressBar?.visibility = View.GONE
        statusView?.visibility = View.VISIBLE
        activity.bottomSheetDialog?.dismiss()
        activity.isOffersApplied = false
    }
}
