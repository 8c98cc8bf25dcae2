/*
 * Binds a GalleryImage into a recycler view row for an item-plugin adapter, claiming both
 * GalleryImage items and its own holder type, and spanning the full row. On bind it wires the two
 * tap callbacks, resets the row to its loading look, then starts a Glide load. The load's listener
 * hides the spinner on success or swaps in the error view on failure. Recycling a holder clears
 * its Glide request.
 */
package com.garsavex.activities.gallery

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin

class EmbeddedGalleryImageItemPlugin(
    private val onImageClickListener: (GalleryImage, Int) -> Unit,
    private val onCopyrightClickListener: (GalleryImage) -> Unit
) : ItemPlugin<EmbeddedGalleryImageItemPlugin.EmbeddedGalleryImageHolder, GalleryImage> {

    override val layoutResId: Int = R.layout.embedded_gallery_image

    override fun newHolder(view: View): EmbeddedGalleryImageHolder {
        return EmbeddedGalleryImageHolder(view)
    }

    override fun isFor(item: Any): Boolean {
        return item is GalleryImage
    }

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean {
        return holder is EmbeddedGalleryImageHolder
    }

    @SuppressLint("CheckResult")
    override fun onBindHolder(holder: EmbeddedGalleryImageHolder, item: GalleryImage) {
        // show copyright button conditionally
        if (item.copyrightPresenter != null) {
            holder.copyrightContainer.visibility = View.VISIBLE
            holder.copyrightContainer.setOnClickListener { onCopyrightClickListener(item) }
        } else {
            // A recycled holder may still show the button from its previous item, so the hidden
            // case must be set explicitly.
            holder.copyrightContainer.visibility = View.GONE
        }

        holder.primaryTapDetector.setOnClickListener {
            // The position is read when the tap happens, not at bind time, so it follows later
            // moves; it can be RecyclerView.NO_POSITION (-1) once the holder is detached from the
            // adapter.
            onImageClickListener(
                item,
                holder.adapterPosition
            )
        }

        // Holders are reused, so an earlier failure may have left the image hidden and the error
        // shown; all three views go back to the loading state first.
        holder.imageError.visibility = View.GONE
        holder.image.visibility = View.VISIBLE
        holder.loadingIndicator.visibility = View.VISIBLE

        Glide.with(holder.image)
            .load(item.path)
            .listener(
                object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // swap the image for the error placeholder
                        holder.loadingIndicator.visibility = View.GONE
                        holder.image.visibility = View.GONE
                        holder.imageError.visibility = View.VISIBLE
                        // Returning false leaves the event unconsumed, so Glide still runs its
                        // normal handling for the target, both here and on success below.
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        holder.loadingIndicator.visibility = View.GONE
                        return false
                    }
                }
            )
            .transition(DrawableTransitionOptions.withCrossFade(300))
            .into(holder.image)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EmbeddedGalleryImageHolder) {
            // Clearing cancels any pending load for this ImageView, so its listener cannot later
            // change visibilities on a holder rebound to another item.
            Glide.with(holder.itemView.context.applicationContext)
                .clear(holder.image)
        }
    }

    override fun getSpanSize(spanCount: Int): Int {
        // Taking the whole span count makes each image fill a full row in a grid layout.
        return spanCount
    }

    class EmbeddedGalleryImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.gallery_image)
        val imageError: ImageView = view.findViewById(R.id.gallery_image_error)
        val loadingIndicator: View = view.findViewById(R.id.loading_indicator)
        val copyrightContainer: View = view.findViewById(R.id.copyright_info)
        val primaryTapDetector: View = view.findViewById(R.id.primary_tap_detector)
    }
}
