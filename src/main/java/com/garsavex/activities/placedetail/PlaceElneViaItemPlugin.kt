package com.garsavex.activities.placedetail

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.location.ElneViaAddress

/**
 * The 3-word address row of a place. The words stay hidden behind a hint until [showAddress] is
 * set; a tap is handed to [onClick].
 */
class PlaceElneViaItemPlugin(
        var showAddress: Boolean,
        private val onClick: (ElneViaAddress) -> Unit
) : ItemPlugin<PlaceElneViaItemPlugin.Holder, ElneViaAddress> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val address: TextView = view.findViewById<TextView>(R.id.address)!!
        val place: TextView = view.findViewById<TextView>(R.id.place)!!
    }

    override val layoutResId: Int = R.layout.place_elnevia_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is ElneViaAddress

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: ElneViaAddress) {
        if (showAddress) {
            holder.address.text = item.words
            holder.place.text = item.nearestPlaceName ?: ""
            holder.place.visibility = if (item.nearestPlaceName.isNullOrEmpty()) View.GONE else View.VISIBLE
        } else {
            holder.address.setText(R.string.place_detail_elnevia_show)
            holder.place.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
