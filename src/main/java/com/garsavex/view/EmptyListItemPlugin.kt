package com.garsavex.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows the message of an [EmptyListItem].
 */
class EmptyListItemPlugin : ItemPlugin<EmptyListItemPlugin.Holder, EmptyListItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val message: TextView = view.findViewById<TextView>(R.id.empty_list_message)!!
    }

    override val layoutResId: Int = R.layout.empty_list_item

    override fun isFor(item: Any): Boolean = item is EmptyListItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is Holder

    override fun newHolder(view: View): Holder = Holder(view)

    override fun onBindHolder(holder: Holder, item: EmptyListItem) {
        holder.message.text = item.message
    }
}
