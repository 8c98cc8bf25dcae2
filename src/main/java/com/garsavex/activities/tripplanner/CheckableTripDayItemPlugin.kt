package com.garsavex.activities.tripplanner

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckedTextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.PlaceListToPlaceListItem

/**
 * A day of the trip management panel: checked when one of the day's items passes [checked]; a tap
 * hands the day to [onTap].
 */
class CheckableTripDayItemPlugin(private val checked: Predicate<PlaceListToPlaceListItem>,
                                 var color: Int,
                                 private val onTap: (TripDay) -> Unit) : ItemPlugin<CheckableTripDayItemPlugin.Holder, TripDay> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val day: CheckedTextView = view.findViewById(R.id.checkable_trip_day)!!
    }

    override val layoutResId: Int = R.layout.checkable_trip_day_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is TripDay

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun getSpanSize(spanCount: Int) = 1

    override fun onBindHolder(holder: Holder, item: TripDay) {
        val isChecked = item.items.any { checked.apply(it) }
        holder.day.text = holder.itemView.context.getString(R.string.trip_planner_day_title, item.dayNumber)
        holder.day.isChecked = isChecked
        // Checked days take the trip colour, the others a light grey.
        holder.day.setBackgroundColor(if (isChecked) color else Color.LTGRAY)
        holder.day.setTextColor(if (isChecked) Color.WHITE else Color.DKGRAY)
        holder.itemView.setOnClickListener { onTap(item) }
    }
}
