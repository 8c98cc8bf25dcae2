package com.garsavex.activities.tripplanner

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

import java.text.DateFormat

/**
 * The date range card of the trip overview: first and last day of the trip. A tap goes to [onTap].
 */
class TripDateRangeCardPlugin(private val onTap: (TripDateRangeCardModel) -> Unit) : ItemPlugin<TripDateRangeCardPlugin.Holder, TripDateRangeCardModel> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.trip_date_range_text)!!
    }

    override val layoutResId: Int = R.layout.trip_date_range_card

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is TripDateRangeCardModel

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: TripDateRangeCardModel) {
        val start = item.startDate
        holder.text.text = if (start == null) {
            holder.itemView.context.getString(R.string.trip_planner_set_dates)
        } else {
            val format = DateFormat.getDateInstance(DateFormat.MEDIUM)
            val end = start.plusDays(Math.max(item.dayCount - 1, 0))
            "${format.format(start)} – ${format.format(end)}"
        }
        holder.itemView.setOnClickListener { onTap(item) }
    }
}
