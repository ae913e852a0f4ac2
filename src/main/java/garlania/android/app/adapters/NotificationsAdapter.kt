/*
 * Adapter for a paged list: rows are appended a page at a time by addItems, and a single loading
 * footer sits after the last row only while loadingFooter is set. The footer's position is always
 * items.size, so showLoadingFooter and removeLoadingFooter notify that slot, and a caller maps a
 * clicked position back to its row through getItem.
 */
package garlania.android.app.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import garlania.android.app.R
import privaza.android.baselib.NotificationModel

/** The inbox rows (title; a tap calls onItemClick with the row's position) and, while a page loads, a loading footer. */
class NotificationsAdapter(private val context: Context, private val onItemClick: (View, Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = ArrayList<NotificationModel>()
    private var loadingFooter = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        return if (viewType == FOOTER) object : RecyclerView.ViewHolder(inflater.inflate(R.layout.home_page_footer, parent, false)) {}
        else object : RecyclerView.ViewHolder(inflater.inflate(R.layout.notification_item, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == FOOTER) return
        holder.itemView.findViewById<TextView>(R.id.notification_title).text = items[position].title
        // adapterPosition is read at tap time, so the callback gets the row's current position,
        // not the one it was bound at.
        holder.itemView.setOnClickListener { view -> onItemClick(view, holder.adapterPosition) }
    }

    override fun getItemCount(): Int = items.size + if (loadingFooter) 1 else 0

    /**
     * Position items.size exists only while the footer is shown: with 10 rows and the footer the
     * count is 11 and position 10 is the footer.
     */
    override fun getItemViewType(position: Int): Int = if (position == items.size) FOOTER else ITEM

    fun getItem(position: Int): NotificationModel = items[position]

    fun addItems(page: ArrayList<NotificationModel>) {
        val start = items.size
        items.addAll(page)
        // Rows go in at the old end; a visible footer slides down to the new items.size.
        notifyItemRangeInserted(start, page.size)
    }

    fun showLoadingFooter() {
        if (!loadingFooter) {
            loadingFooter = true
            notifyItemInserted(items.size)
        }
    }

    /** The page came (or failed): the footer goes, the rows stay. */
    fun resetFooter() = removeLoadingFooter()

    fun removeLoadingFooter() {
        if (loadingFooter) {
            loadingFooter = false
            notifyItemRemoved(items.size)
        }
    }

    private companion object {
        const val ITEM = 1
        const val FOOTER = 2
    }
}
