package com.garsavex.view

import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows the text of a [FlowingTextItem]; links in it can be tapped.
 */
class FlowingTextItemPlugin : ItemPlugin<FlowingTextItemPlugin.Holder, FlowingTextItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById<TextView>(R.id.flowing_text)!!
    }

    override val layoutResId: Int = R.layout.flowing_text_item

    override fun isFor(item: Any): Boolean = item is FlowingTextItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is Holder

    override fun newHolder(view: View): Holder = Holder(view).apply { text.movementMethod = LinkMovementMethod.getInstance() }

    override fun onBindHolder(holder: Holder, item: FlowingTextItem) {
        holder.text.text = item.text
    }
}
