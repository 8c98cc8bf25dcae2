package com.garsavex.helpers.filtering

import android.graphics.Color
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

/**
 * Shared look of the type tags: filled with white text when checked, outlined in the highlight
 * colour otherwise (as [TextFactTagPlugin]).
 */
internal fun bindTag(holder: FilterTagHolder, label: String, enabled: Boolean, @ColorInt highlightColor: Int, onClick: () -> Unit) {
    holder.text.setOnClickListener { onClick() }
    holder.text.text = label
    holder.text.setTextColor(if (enabled) Color.WHITE else highlightColor)
    holder.background.setImageResource(
            if (enabled) R.drawable.rectangle_white_rounded_corners
            else R.drawable.rectangle_outline_white_rounded_corners
    )
    holder.text.setBackgroundResource(
            if (enabled) R.drawable.selector_overlay_rounded_rectangle_dark
            else R.drawable.selector_overlay_rounded_rectangle_light
    )
}

/**
 * Tag for a [LocationTypeListItem]; a tap is handed to [onClick].
 */
class LocationTypeTagPlugin(
        @ColorInt private val highlightColor: Int,
        private val onClick: (LocationTypeListItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, LocationTypeListItem> {

    override val layoutResId: Int = R.layout.text_tag_item

    override fun isFor(item: Any): Boolean = item is LocationTypeListItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is FilterTagHolder

    override fun newHolder(view: View): FilterTagHolder = FilterTagHolder(view, highlightColor)

    override fun onBindHolder(holder: FilterTagHolder, item: LocationTypeListItem) {
        bindTag(holder, item.type.name ?: "", item.enabled, highlightColor) { onClick(item) }
    }

    override fun getSpanSize(spanCount: Int) = 1
}

/**
 * Tag for a [FacilityTypeListItem]; a tap is handed to [onClick].
 */
class FacilityTypeTagPlugin(
        @ColorInt private val highlightColor: Int,
        private val onClick: (FacilityTypeListItem) -> Unit = {}
) : ItemPlugin<FilterTagHolder, FacilityTypeListItem> {

    override val layoutResId: Int = R.layout.text_tag_item

    override fun isFor(item: Any): Boolean = item is FacilityTypeListItem

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is FilterTagHolder

    override fun newHolder(view: View): FilterTagHolder = FilterTagHolder(view, highlightColor)

    override fun onBindHolder(holder: FilterTagHolder, item: FacilityTypeListItem) {
        bindTag(holder, item.type.name ?: "", item.enabled, highlightColor) { onClick(item) }
    }

    override fun getSpanSize(spanCount: Int) = 1
}
