package com.garsavex.view

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class DividerHolder(view: View) : RecyclerView.ViewHolder(view)

/**
 * Draws a [VerticalFullBleedDivider].
 */
class VerticalFullBleedDividerPlugin : ItemPlugin<DividerHolder, VerticalFullBleedDivider> {

    override val layoutResId: Int = R.layout.vertical_full_bleed_divider

    override fun isFor(item: Any): Boolean = item is VerticalFullBleedDivider

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean =
            holder is DividerHolder && holder.itemView.id == R.id.vertical_full_bleed_divider

    override fun newHolder(view: View): DividerHolder = DividerHolder(view)

    override fun onBindHolder(holder: DividerHolder, item: VerticalFullBleedDivider) {}
}

/**
 * Draws a [VerticalInsetDivider], indented by its inset.
 */
class VerticalInsetDividerPlugin : ItemPlugin<DividerHolder, VerticalInsetDivider> {

    override val layoutResId: Int = R.layout.vertical_inset_divider

    override fun isFor(item: Any): Boolean = item is VerticalInsetDivider

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean =
            holder is DividerHolder && holder.itemView.id == R.id.vertical_inset_divider

    override fun newHolder(view: View): DividerHolder = DividerHolder(view)

    override fun onBindHolder(holder: DividerHolder, item: VerticalInsetDivider) {
        val params = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
        params.marginStart = item.insetPx
        params.leftMargin = item.insetPx
        holder.itemView.layoutParams = params
    }
}

/**
 * Reserves the height of a [VerticalSpaceItem].
 */
class VerticalSpaceItemPlugin : ItemPlugin<DividerHolder, VerticalSpaceItem> {

    override val layoutResId: Int = R.layout.vertical_space_item

    override fun isFor(item: Any): Boolean = item is VerticalSpaceItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean =
            holder is DividerHolder && holder.itemView.id == R.id.vertical_space_item

    override fun newHolder(view: View): DividerHolder = DividerHolder(view)

    override fun onBindHolder(holder: DividerHolder, item: VerticalSpaceItem) {
        val params = holder.itemView.layoutParams
        params.height = item.heightPx
        holder.itemView.layoutParams = params
    }
}
