package com.garsavex.activities.guide

import android.support.v7.widget.RecyclerView
import android.view.View
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Section header rows; the "show more" action appears when the header has a label for it.
 */
class SectionHeaderItemPlugin(
        private val onShowMoreClick: (SectionHeaderCardModel) -> Unit
) : ItemPlugin<SectionHeaderViewHolder, SectionHeaderCardModel> {
    override val layoutResId = R.layout.section_header

    override fun newHolder(view: View) = SectionHeaderViewHolder(view)

    override fun isFor(item: Any) = item is SectionHeaderCardModel

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is SectionHeaderViewHolder

    override fun onBindHolder(holder: SectionHeaderViewHolder, item: SectionHeaderCardModel) {
        holder.mName.text = item.name
        if (item.showMoreText.isNullOrEmpty()) {
            holder.mShowMore.visibility = View.GONE
            holder.mShowMore.setOnClickListener(null)
        } else {
            holder.mShowMore.visibility = View.VISIBLE
            holder.mShowMore.text = item.showMoreText
            holder.mShowMore.setOnClickListener { onShowMoreClick(item) }
        }
    }
}
