package com.garsavex.activities.phrasebook

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows a [PhrasebookSearchItem]; a tap is handed to [onClick].
 */
class PhrasebookSearchItemPlugin(private val onClick: (PhrasebookSearchItem) -> Unit)
    : ItemPlugin<PhrasebookSearchItemPlugin.Holder, PhrasebookSearchItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
    }

    override val layoutResId: Int = R.layout.phrasebook_search_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PhrasebookSearchItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PhrasebookSearchItem) {
        holder.title.text = item.displayName
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
