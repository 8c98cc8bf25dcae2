package com.garsavex.activities.tripplanner

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.PlaceListItemDataType

import java.text.DateFormat

/**
 * The header card of a trip day: day number, date and home base. In [TripDayCardMode.DAY_OVERVIEW]
 * the date opens the trip editor and the home base its chooser; in [TripDayCardMode.TRIP_OVERVIEW]
 * the card opens the day and the home base its booking offer.
 */
class TripDayCardPlugin(private val mode: TripDayCardMode,
                        var color: Int,
                        private val onDateTap: () -> Unit = {},
                        private val onHomeBaseTap: (TripDay) -> Unit = {},
                        private val onDayTap: (TripDay) -> Unit = {}) : ItemPlugin<TripDayCardPlugin.Holder, TripDay> {

    enum class TripDayCardMode { DAY_OVERVIEW, TRIP_OVERVIEW }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val colorView: View = view.findViewById(R.id.trip_day_color)!!
        val title: TextView = view.findViewById(R.id.trip_day_title)!!
        val date: TextView = view.findViewById(R.id.trip_day_date)!!
        val homeBase: TextView = view.findViewById(R.id.trip_day_home_base)!!
    }

    override val layoutResId: Int = R.layout.trip_day_card

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is TripDay

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: TripDay) {
        val context = holder.itemView.context
        holder.colorView.setBackgroundColor(color)
        holder.title.text = context.getString(R.string.trip_planner_day_title, item.dayNumber)
        holder.date.text = item.date?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) }
                ?: context.getString(R.string.trip_planner_set_dates)
        holder.homeBase.text = item.homeBase?.placeListItem?.getStringData(PlaceListItemDataType.NAME)
                ?: context.getString(R.string.trip_planner_set_home_base)

        holder.date.setOnClickListener { if (mode == TripDayCardMode.DAY_OVERVIEW) onDateTap() else onDayTap(item) }
        holder.homeBase.setOnClickListener { onHomeBaseTap(item) }
        holder.itemView.setOnClickListener { if (mode == TripDayCardMode.TRIP_OVERVIEW) onDayTap(item) }
    }
}
