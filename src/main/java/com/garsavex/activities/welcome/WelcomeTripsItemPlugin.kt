package com.garsavex.activities.welcome

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.PlaceList

/**
 * A recent-trip row: the trip's name (or the fallback title) in the trip's color.
 */
class WelcomeTripsItemPlugin(
        private val onClick: (PlaceList) -> Unit
) : ItemPlugin<WelcomeTripsItemPlugin.Holder, PlaceList> {
    override val layoutResId = R.layout.welcome_trip_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PlaceList

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PlaceList) {
        holder.name.text = if (item.name.isNullOrBlank())
            holder.itemView.context.getString(R.string.trip_list_fragment_fallback_title) else item.name
        holder.colorMarker.setBackgroundColor(item.color)
        holder.itemView.setOnClickListener { onClick(item) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.welcome_trip_name)!!
        val colorMarker: View = view.findViewById<View>(R.id.welcome_trip_color)!!
    }
}
