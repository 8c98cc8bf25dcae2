package com.garsavex.activities.privacy

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shows a link row; a tap goes to [onClick].
 */
class PrivacyLinkItemPlugin(private val onClick: (PrivacyLinkItem) -> Unit) : ItemPlugin<PrivacyLinkItemPlugin.Holder, PrivacyLinkItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.title)!!
    }

    override val layoutResId: Int = R.layout.privacy_link_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PrivacyLinkItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PrivacyLinkItem) {
        holder.title.text = item.title
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
