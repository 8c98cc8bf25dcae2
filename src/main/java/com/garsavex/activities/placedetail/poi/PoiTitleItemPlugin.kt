package com.garsavex.activities.placedetail.poi

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.DistanceFormatter
import com.garsavex.helpers.DistanceUnit
import com.garsavex.models.AffiliatePartner

/**
 * Shows a [PoiTitleItem]. The title line is hidden when the title is empty; the subtitle joins
 * category, title fact, price level and distance; the rating line shows the affiliate rating.
 * A tap is handed to [onClick].
 */
class PoiTitleItemPlugin(
        private val distanceFormatter: DistanceFormatter,
        private val onClick: (PoiTitleItem) -> Unit
) : ItemPlugin<PoiTitleItemPlugin.Holder, PoiTitleItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val subtitle: TextView = view.findViewById<TextView>(R.id.subtitle)!!
        val rating: TextView = view.findViewById<TextView>(R.id.rating)!!
    }

    override val layoutResId: Int = R.layout.poi_title_item

    @Suppress("PARAMETER_NAME_CHANGED_ON_OVERRIDE")
    override fun newHolder(parent: View) = Holder(parent)

    override fun isFor(item: Any) = item is PoiTitleItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PoiTitleItem) {
        holder.title.text = item.title
        holder.title.visibility = if (item.title.isEmpty()) View.GONE else View.VISIBLE

        val parts = mutableListOf<String>()
        item.categorySubName?.takeIf { it.isNotEmpty() }?.let { parts += it }
        item.placeTitleFact?.value?.takeIf { it.isNotEmpty() }?.let { parts += it }
        item.priceValue.takeIf { it.isNotEmpty() }?.let { parts += it }
        if (item.distanceMeters > 0) {
            parts += distanceFormatter.format(item.distanceMeters, DistanceUnit.METERS)
        }
        holder.subtitle.text = parts.joinToString(" · ")
        holder.subtitle.visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE

        val affiliate = item.ratingAffiliate
        if (affiliate.partner != AffiliatePartner.NONE && affiliate.rating > 0) {
            holder.rating.text = holder.itemView.context.getString(R.string.poi_detail_rating,
                    affiliate.rating, affiliate.partner.name)
            holder.rating.visibility = View.VISIBLE
        } else {
            holder.rating.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
