/*
 * Supplies a spinner's rows from a list of subscription plans, and the label text depends on
 * subscriptionType. getView reuses a recycled row when one is given and keeps an ItemHolder in the
 * row's tag, so the label TextView is looked up only when a row is inflated. getItem returns the
 * plan name rather than the shown label, and item ids are simply positions.
 */
package garlania.android.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import privaza.android.baselib.model.integrations.subscriptions.SubscriptionPlanModel
import garlania.android.app.R

class SubscriptionSpinnerAdapter(
    private val context: Context,
    private var dataSource: List<SubscriptionPlanModel>,
    private val subscriptionType: String
) :
    BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val holder: ItemHolder
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_spinner, parent, false);
            holder = ItemHolder(convertView)
            convertView.tag = holder
        } else {
            // A recycled row is expected to carry the ItemHolder stored in its tag when it was
            // inflated.
            holder = convertView.tag as ItemHolder
        }
        // The type match ignores case. For "native", optionName and planValue are joined with a
        // space, so "Monthly" and "Gold" show "Monthly Gold". For "recharge" and any other type,
        // planValue is shown alone.
        val labelString: String? =
            // specific case for recharge
            if (subscriptionType.equals("recharge", ignoreCase = true)) {
                dataSource[position].planValue
            }// specific case for native
            else if (subscriptionType.equals("native", ignoreCase = true)) {
                dataSource[position].optionName + " " + dataSource[position].planValue
            }// other cases
            else {
                dataSource[position].planValue
            }
        holder.name.text = labelString
        return convertView
    }

    override fun getItem(position: Int): Any {
        return dataSource[position].planName
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private class ItemHolder(row: View?) {
        /**
         * The cast throws if the row has no tvSpinnerTitle view.
         */
        private val label: TextView = row?.findViewById<View>(R.id.tvSpinnerTitle) as TextView

        val name: TextView
            get() = label
    }
}
