package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListToPlaceListItem

import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * One day of a trip: its [separator] mapping, the [items] mapped after it up to the next separator,
 * the optional [homeBase] among them and the day's [date] (null while the trip has no start date).
 * [visible] is false for the empty day of a single-day trip.
 */
data class TripDay(val dayNumber: Int,
                   val date: Date?,
                   val separator: PlaceListToPlaceListItem,
                   val homeBase: PlaceListToPlaceListItem?,
                   val items: List<PlaceListToPlaceListItem>,
                   val visible: Boolean) : Serializable

/** The date [days] calendar days later: the same time of day, also across a clock change. */
internal fun Date.plusDays(days: Int): Date = Calendar.getInstance().apply { time = this@plusDays; add(Calendar.DATE, days) }.time
