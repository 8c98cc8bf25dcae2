package com.garsavex.helpers.filtering

import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Tag item representing a [TextFactFilterItem] that's used to display fact filters.
 *
 * Each [com.garsavex.helpers.filtering.TextFactFilterItem.formattedValue] is displayed as a rounded
 * rectangle with a click listener.
 * Enabled tags use white text on a filled rectangle, disabled tags use the highlight color
 * on an outlined rectangle.
 */
class TextFactTagPlugin(
    @ColorInt private val highlightColor: Int,
    /**
     * Called when a tag in the list is clicked so that whoever is managing this [ItemPlugin] can
     * handle the click event.
     */
    private val onClick: (TextFactFilterItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, TextFactFilterItem> {

    override val layoutResId: Int = R.layout.text_tag_item

    override fun isFor(item: Any): Boolean {
        return item is TextFactFilterItem
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is FilterTagHolder
    }

    override fun newHolder(view: View): FilterTagHolder {
        return FilterTagHolder(view, highlightColor)
    }

    override fun onBindHolder(holder: FilterTagHolder, item: TextFactFilterItem) {
        // The listener is set on every bind so a recycled holder reports the item now bound.
        holder.text.setOnClickListener {
            onClick.invoke(item)
        }

        holder.text.text = item.formattedValue
        // Text and background must switch together: white on filled when enabled, highlight color
        // on outline when not.
        holder.text.setTextColor(if (item.enabled) Color.WHITE else highlightColor)
        holder.background.setImageResource(
            if (item.enabled) R.drawable.rectangle_white_rounded_corners
            else R.drawable.rectangle_outline_white_rounded_corners
        )
        // Dark overlay goes with the filled shape, light overlay with the outline.
        holder.text.setBackgroundResource(
            if (item.enabled) R.drawable.selector_overlay_rounded_rectangle_dark
            else R.drawable.selector_overlay_rounded_rectangle_light
        )
    }

    // Every tag takes one span, whatever the grid's spanCount.
    override fun getSpanSize(spanCount: Int) = 1
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {}
}
