package com.garsavex.activities.tripplanner

import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.PlaceListItemDataType

/**
 * The card of a place of a trip day: its name, whether it is the home base, and an options menu
 * (R.menu.trip_place_card_options) whose chosen item id goes to [onOptionTap].
 */
class TripPlaceCardPlugin(private var cardColor: Int,
                          private val onTap: (TripPlace) -> Unit,
                          private val onOptionTap: (TripPlace, Int) -> Unit) : ItemPlugin<TripPlaceCardPlugin.TripPlaceCardHolder, TripPlace> {

    class TripPlaceCardHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colorView: View = view.findViewById(R.id.trip_place_color)!!
        val name: TextView = view.findViewById(R.id.trip_place_name)!!
        val detail: TextView = view.findViewById(R.id.trip_place_detail)!!
        val options: View = view.findViewById(R.id.trip_place_options)!!
    }

    fun setColor(color: Int) {
        cardColor = color
    }

    override val layoutResId: Int = R.layout.trip_place_card

    override fun newHolder(view: View) = TripPlaceCardHolder(view)

    override fun isFor(item: Any) = item is TripPlace

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is TripPlaceCardHolder

    override fun getSpanSize(spanCount: Int) = 1

    override fun onBindHolder(holder: TripPlaceCardHolder, item: TripPlace) {
        val context = holder.itemView.context
        val placeListItem = item.mapping.placeListItem
        holder.colorView.setBackgroundColor(cardColor)
        holder.name.text = item.poi?.name ?: placeListItem.getStringData(PlaceListItemDataType.NAME) ?: ""
        holder.detail.text = when {
            item.isHomeBase -> context.getString(R.string.trip_planner_home_base)
            else -> placeListItem.getStringData(PlaceListItemDataType.ADDRESS) ?: ""
        }
        holder.itemView.setOnClickListener { onTap(item) }
        holder.options.setOnClickListener { anchor ->
            PopupMenu(anchor.context, anchor).apply {
                inflate(R.menu.trip_place_card_options)
                setOnMenuItemClickListener { menuItem ->
                    onOptionTap(item, menuItem.itemId)
                    true
                }
            }.show()
        }
    }
}
