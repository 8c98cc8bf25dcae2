package com.garsavex.activities.placedetail.poi

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.StringUtils
import com.garsavex.models.Publisher

/**
 * Shows a [PoiDescriptionItem]: with [showFullText] the whole text, else the shortened one; with
 * [showReadMore] an expandable row shows the read-more action, and a tap on the row is handed to
 * [onExpand]. The publisher logo (when the item has one) hands its publisher to
 * [onPublisherLogoClick].
 */
class PoiDescriptionItemPlugin(
        private val showFullText: Boolean,
        private val showReadMore: Boolean,
        private val onExpand: (PoiDescriptionItem) -> Unit,
        private val onPublisherLogoClick: (Publisher) -> Unit
) : ItemPlugin<PoiDescriptionItemPlugin.Holder, PoiDescriptionItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById<TextView>(R.id.text)!!
        val readMore: View = view.findViewById<View>(R.id.read_more)!!
        val publisher: TextView = view.findViewById<TextView>(R.id.publisher)!!
    }

    override val layoutResId: Int = R.layout.poi_description_item

    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun newHolder(parent: View) = Holder(parent)

    override fun isFor(item: Any) = item is PoiDescriptionItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PoiDescriptionItem) {
        holder.text.text = if (showFullText) StringUtils.stripSimpleHtml(item.text) else item.ellipsized
        val expandable = showReadMore && item.expandable
        holder.readMore.visibility = if (expandable) View.VISIBLE else View.GONE
        if (expandable) {
            holder.itemView.setOnClickListener { onExpand(item) }
        } else {
            holder.itemView.setOnClickListener(null)
            holder.itemView.isClickable = false
        }
        if (item.authorType != Publisher.NONE) {
            holder.publisher.text = item.authorType.name
            holder.publisher.visibility = View.VISIBLE
            holder.publisher.setOnClickListener { onPublisherLogoClick(item.authorType) }
        } else {
            holder.publisher.visibility = View.GONE
        }
    }
}
