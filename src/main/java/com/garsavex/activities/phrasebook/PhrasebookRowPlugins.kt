package com.garsavex.activities.phrasebook

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.models.Guide

/** A phrase: phrase, translation and transliteration; locked phrases show the lock. */
class PhraseItemPlugin(private val onClick: (PhraseItem) -> Unit) : ItemPlugin<PhraseItemPlugin.Holder, PhraseItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val phrase: TextView = view.findViewById<TextView>(R.id.phrase)!!
        val translation: TextView = view.findViewById<TextView>(R.id.translation)!!
        val transliteration: TextView = view.findViewById<TextView>(R.id.transliteration)!!
        val lock: View = view.findViewById<View>(R.id.lock)!!
    }

    override val layoutResId: Int = R.layout.phrasebook_phrase_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PhraseItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PhraseItem) {
        holder.phrase.text = item.phrase
        holder.translation.text = item.translation
        holder.transliteration.text = item.transliteration
        holder.transliteration.visibility = if (item.transliteration.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.lock.visibility = if (item.locked) View.VISIBLE else View.GONE
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/** The Phrasebook Unlimited offer; a tap is handed to [onClick]. */
class UnlimitedPhrasebookUpgradeItemPlugin(private val onClick: () -> Unit)
    : ItemPlugin<UnlimitedPhrasebookUpgradeItemPlugin.Holder, UnlimitedPhrasebookUpgradeItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById<TextView>(R.id.title)!!
    }

    override val layoutResId: Int = R.layout.phrasebook_upgrade_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is UnlimitedPhrasebookUpgradeItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: UnlimitedPhrasebookUpgradeItem) {
        holder.title.text = item.title
        holder.itemView.setOnClickListener { onClick() }
    }
}

/** The guides of the container app, one line each; a tap on a guide is handed to [onGuideClick]. */
class PhrasebookContainerUpsellItemPlugin(private val onGuideClick: (Guide) -> Unit)
    : ItemPlugin<PhrasebookContainerUpsellItemPlugin.Holder, PhrasebookContainerUpsellItem> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val guides: ViewGroup = view.findViewById<ViewGroup>(R.id.guides)!!
    }

    override val layoutResId: Int = R.layout.phrasebook_container_upsell_item

    override fun newHolder(view: View) = Holder(view)

    override fun isFor(item: Any) = item is PhrasebookContainerUpsellItem

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is Holder

    override fun onBindHolder(holder: Holder, item: PhrasebookContainerUpsellItem) {
        holder.guides.removeAllViews()
        val inflater = android.view.LayoutInflater.from(holder.itemView.context)
        item.guides.forEach { guide ->
            val row = inflater.inflate(R.layout.phrasebook_search_item, holder.guides, false)
            row.findViewById<TextView>(R.id.title)!!.text = guide.name
            row.setOnClickListener { onGuideClick(guide) }
            holder.guides.addView(row)
        }
    }
}
