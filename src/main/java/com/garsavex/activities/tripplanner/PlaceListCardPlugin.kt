package com.garsavex.activities.tripplanner

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * The card of a list: its colour and title. A tap goes to [onTap].
 */
class PlaceListCardPlugin(private val onTap: (PlaceListCardModel) -> Unit) : ItemPlugin<PlaceListCardPlugin.Holder, PlaceListCardModel> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val color: View = view.findViewById(R.id.welcome_trip_color)!!
        val name: TextView = view.findViewById(R.id.welcome_trip_name)!!
    }

    override val layoutResId: Int = R.layout.welcome_trip_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PlaceListCardModel

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PlaceListCardModel) {
        holder.color.setBackgroundColor(item.color)
        holder.name.text = holder.itemView.resources.getQuantityString(R.plurals.trip_planner_trip_card_title,
                item.childCount, item.title, item.childCount)
        holder.itemView.setOnClickListener { onTap(item) }
    }
}
