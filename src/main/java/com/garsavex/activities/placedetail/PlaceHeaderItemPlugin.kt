package com.garsavex.activities.placedetail

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows a [PlaceHeaderItem] as a section title.
 */
class PlaceHeaderItemPlugin : ItemPlugin<PlaceHeaderItemPlugin.Holder, PlaceHeaderItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
    }

    override val layoutResId: Int = R.layout.place_header_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PlaceHeaderItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PlaceHeaderItem) {
        holder.title.text = item.title
    }
}
