package com.garsavex.activities.tripplanner

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * The card of tours offered for a trip day: one row per tour, naming the day's places it visits.
 * A row opens the tour; the dismiss button turns the tips off for the day.
 */
class TripTourGalleryCardPlugin(private val onClick: (TripTourUpsellItem) -> Unit,
                                private val onDismiss: (TripTourUpsellItem) -> Unit) : ItemPlugin<TripTourGalleryCardPlugin.Holder, TripTourGalleryItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val container: ViewGroup = view.findViewById(R.id.trip_tour_container)!!
        val dismiss: View = view.findViewById(R.id.trip_tour_dismiss)!!
    }

    override val layoutResId: Int = R.layout.trip_tour_gallery_card

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is TripTourGalleryItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: TripTourGalleryItem) {
        val context = holder.itemView.context
        val inflater = LayoutInflater.from(context)
        holder.container.removeAllViews()
        item.items.forEach { tip ->
            val row = inflater.inflate(R.layout.trip_tour_item, holder.container, false)
            row.findViewById<TextView>(R.id.title)!!.text = tip.tour.title
            val places = tip.matchedLocationNames.joinToString(", ")
            row.findViewById<TextView>(R.id.subtitle)!!.text = if (tip.otherLocationCount > 0)
                context.getString(R.string.trip_planner_tour_tip_places_and_more, places, tip.otherLocationCount)
            else
                context.getString(R.string.trip_planner_tour_tip_places, places)
            row.setOnClickListener { onClick(tip) }
            holder.container.addView(row)
        }
        holder.dismiss.setOnClickListener { item.items.firstOrNull()?.let(onDismiss) }
    }
}
