/*
 * Shows one switch for the notification preference. Its starting state is read through
 * baseUtility.notificationSetting with false as the first argument. Each toggle writes the new
 * value through the same call with true and reports it to the event logger.
 */
package garlania.android.app.orders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import ecommerce.plobalapps.shopify.common.PAEventLogger
import garlania.android.app.R
import garlania.android.app.utils.AppLogger
import garlania.android.app.databinding.FragmentSettingsBinding

class SettingsFragment : BaseFragment() {
    private val logTag: String = "Settings-"
    private var binding: FragmentSettingsBinding? = null

    override fun onCreateView(mInflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? {
        AppLogger.log("${logTag}onCreateView")
        binding = DataBindingUtil.inflate(mInflater, R.layout.fragment_settings, group, false)
        binding!!.notificationSwitch.isChecked = baseUtility.notificationSetting(false, false)
        binding!!.notificationSwitch.setOnCheckedChangeListener { compoundButton, isChecked ->
            baseUtility.notificationSetting(true, isChecked)
            PAEventLogger.getInstance(activity).setUsersNotification(activity, isChecked)
        }
        // Records a screen view under the settings title each time the view is created.
        baseUtility.trackScreen(getString(R.string.settings), activity)
        return binding!!.root
    }

    override fun onResume() {
        AppLogger.log("${logTag}onResume")
        super.onResume()
    }


}
