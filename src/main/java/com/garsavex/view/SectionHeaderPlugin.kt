package com.garsavex.view

import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows the name of a [SectionHeader] in the given colour; a tap is handed to [onClick].
 */
class SectionHeaderPlugin(
        @ColorInt private val color: Int,
        private val onClick: (SectionHeader) -> Unit = {}
) : ItemPlugin<SectionHeaderPlugin.Holder, SectionHeader> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.section_header_title)!!
    }

    override val layoutResId: Int = R.layout.section_header_item

    override fun isFor(item: Any): Boolean = item is SectionHeader

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is Holder

    override fun newHolder(view: View): Holder = Holder(view)

    override fun onBindHolder(holder: Holder, item: SectionHeader) {
        holder.title.text = item.name
        if (color != 0) holder.title.setTextColor(color)
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
