/*
 * Binds ImageItem values into recycled RecyclerView rows as an ItemPlugin. It picks a circular or
 * rectangular layout, wraps the views it finds in ImageItemHolder, and on each bind sets the
 * padding, size, selection overlay, click handling and image source. Resource items are set
 * directly with an optional tint, while path items load through Glide with an error placeholder.
 * onViewRecycled clears the Glide request. The empty drawable is fetched on the first bind and
 * then reused for every later holder.
 */
package com.garsavex.helpers

import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.extensions.android.context.drawable

class ImageItemPlugin(private val dimensionsPx: Pair<Int, Int>,
                      private val circular: Boolean = true,
                      private val containerPadding: Rect = Rect(),
                      private val imagePadding: Rect = Rect(),
                      private val onClick: ((ImageItem) -> Unit)? = null,
                      private val selectedForegroundDrawable: Drawable? = null,
                      private val selectedBackgroundDrawable: Drawable? = null)
  : ItemPlugin<ImageItemPlugin.ImageItemHolder, ImageItem> {

  /**
   * Fetched lazily from the first bound holder's context and shared by all holders afterwards.
   */
  private var emptyDrawable: Drawable? = null

  override val layoutResId = if (circular) R.layout.circular_image_item else R.layout.rectangular_image_item
  override fun newHolder(view: View) = ImageItemHolder(view)

  class ImageItemHolder(val view: View) : RecyclerView.ViewHolder(view) {
    val imageContainer: View = view.findViewById(R.id.image_container)
    val image: ImageView = view.findViewById(R.id.image)
    val primaryTapDetector: View = view.findViewById(R.id.primary_tap_detector)
    val selectedDrawable: ImageView = view.findViewById(R.id.selected_foreground_drawable)
  }

  override fun onBindHolder(holder: ImageItemHolder, item: ImageItem) {
    if (emptyDrawable == null) {
      emptyDrawable = holder.itemView.context.drawable(R.drawable.empty)
    }

    // DRAWABLES

    holder.imageContainer.setPadding(containerPadding.left, containerPadding.top, containerPadding.right, containerPadding.bottom)

    // Set on every bind, whether or not the item is selected, because holders are reused. An
    // unselected item, or a plugin with no selected drawable, gets the empty drawable, so a row
    // never keeps the previous item's overlay.
    holder.selectedDrawable.setImageDrawable(when {
      item.selected && selectedForegroundDrawable != null -> selectedForegroundDrawable
      else -> emptyDrawable
    })

    // DIMENSIONS

    holder.image.setPadding(imagePadding.left, imagePadding.top, imagePadding.right, imagePadding.bottom)

    holder.image.layoutParams.width = dimensionsPx.first
    holder.image.layoutParams.height = dimensionsPx.second

    // IMAGE CONTENT

    if (!circular) {
      holder.image.scaleType = item.scaleType
    }

    if (onClick != null)
      // The lambda captures this bind's item and replaces the listener left over from the holder's
      // earlier item.
      holder.primaryTapDetector.setOnClickListener { onClick.invoke(item) }

    // These flags depend only on the constructor's onClick, so every row of one plugin is either
    // tappable or inert.
    holder.primaryTapDetector.isEnabled = onClick != null
    holder.selectedDrawable.isEnabled = onClick != null
    holder.primaryTapDetector.isClickable = onClick != null
    holder.selectedDrawable.isClickable = onClick != null

    when (item) {
      is ImageItem.ResourceImageItem -> {
        // The filter is cleared when there is no tint, because a reused ImageView would otherwise
        // keep the previous item's color filter.
        if (item.tint != null) holder.image.setColorFilter(item.tint) else holder.image.clearColorFilter()
        holder.image.setImageResource(item.resId)
      }

      is ImageItem.PathImageItem -> {
        // Glide photos are never tinted, so any filter left over from a resource item is removed
        // first.
        holder.image.clearColorFilter()
        // The application context ties the request to the application's lifecycle rather than to a
        // screen's.
        Glide.with(holder.image.context.applicationContext)
            .load(item.path)
            .apply(RequestOptions()
                .error(R.drawable.placeholder_photo_white_48dp))
            .into(holder.image)
      }
    }
  }


  override fun isFor(item: Any) = item is ImageItem
  override fun isFor(holder: RecyclerView.ViewHolder) = holder is ImageItemHolder

  /**
   * Clears the pending or finished Glide load, so a late result cannot land in a view that now
   * shows another item.
   */
  override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
    when (holder) {
      is ImageItemHolder -> Glide.with(holder.view.context.applicationContext).clear(holder.image)
    }
  }

  /**
   * Returns the full span count, so each image item takes a whole row in a grid.
   */
  override fun getSpanSize(spanCount: Int) = spanCount

}
