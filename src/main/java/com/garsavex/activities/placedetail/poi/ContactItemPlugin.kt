package com.garsavex.activities.placedetail.poi

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.FactType

/**
 * Shows a [ContactItem]: an icon for its kind, its value and its label. A tap is handed to
 * [onClick].
 */
class ContactItemPlugin(private val onClick: (ContactItem) -> Unit)
    : ItemPlugin<ContactItemPlugin.Holder, ContactItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById<ImageView>(R.id.icon)!!
        val value: TextView = view.findViewById<TextView>(R.id.value)!!
        val label: TextView = view.findViewById<TextView>(R.id.label)!!
    }

    override val layoutResId: Int = R.layout.contact_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is ContactItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: ContactItem) {
        when (item) {
            is FactContactItem -> {
                holder.value.text = item.fact.value
                holder.label.text = item.fact.typeName
                holder.icon.setImageResource(iconFor(item.fact.typeEnum))
            }
            is WikiContactItem -> {
                holder.value.text = item.wikiChapter.title
                holder.label.setText(R.string.poi_detail_wiki_label)
                holder.icon.setImageResource(R.drawable.ic_contact_link)
            }
        }
        holder.itemView.setOnClickListener { onClick(item) }
    }

    private fun iconFor(type: FactType?) = when (type) {
        FactType.ADDRESS -> R.drawable.ic_contact_address
        FactType.PHONE -> R.drawable.ic_contact_phone
        FactType.EMAIL -> R.drawable.ic_contact_email
        FactType.OPENING_HOURS -> R.drawable.ic_contact_hours
        else -> R.drawable.ic_contact_link
    }
}
