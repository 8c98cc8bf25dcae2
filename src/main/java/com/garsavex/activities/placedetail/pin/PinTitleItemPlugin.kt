package com.garsavex.activities.placedetail.pin

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.DistanceFormatter
import com.garsavex.helpers.DistanceUnit

/**
 * Shows a [PinTitleItem]: the name (or the add-name hint) and the distance when known. A tap is
 * handed to [onClick].
 */
class PinTitleItemPlugin(
        private val distanceFormatter: DistanceFormatter,
        private val onClick: (PinTitleItem) -> Unit
) : ItemPlugin<PinTitleItemPlugin.Holder, PinTitleItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
        val distance: TextView = view.findViewById<TextView>(R.id.distance)!!
    }

    override val layoutResId: Int = R.layout.pin_title_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PinTitleItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PinTitleItem) {
        if (item.title.isEmpty()) {
            holder.title.setText(R.string.common_add_name)
        } else {
            holder.title.text = item.title
        }
        if (item.distanceMeters > 0) {
            holder.distance.text = distanceFormatter.format(item.distanceMeters, DistanceUnit.METERS)
            holder.distance.visibility = View.VISIBLE
        } else {
            holder.distance.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
