/*
 * Binds GalleryImage items into RecyclerView cells that span the full row. Each cell loads its
 * image as a bitmap with Glide and shows it in a zoomable SubsamplingScaleImageView. Binding first
 * resets the cell to a loading state. The Glide target then shows either the image or a fading
 * error icon. The target is kept on the holder so that recycling can cancel it.
 */
package com.garsavex.activities.gallery

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.garsavex.R
import com.garsavex.adapters.ItemPlugin
import com.garsavex.helpers.TwLog

class GalleryImageItemPlugin : ItemPlugin<GalleryImageItemPlugin.GalleryImageHolder, GalleryImage> {

    override val layoutResId = R.layout.gallery_image

    override fun newHolder(view: View) = GalleryImageHolder(view)

    override fun isFor(item: Any) = item is GalleryImage

    override fun isFor(holder: RecyclerView.ViewHolder) = holder is GalleryImageHolder

    override fun onBindHolder(holder: GalleryImageHolder, item: GalleryImage) {
        holder.imageError.visibility = View.GONE
        holder.loadingIndicator.visibility = View.VISIBLE
        // INVISIBLE rather than GONE keeps the image view's layout size while the loading
        // indicator shows.
        holder.image.visibility = View.INVISIBLE
        holder.image.maxScale = 10f

        val target = object : SimpleTarget<Bitmap>() {

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                TwLog.i(GalleryImageItemPlugin::class.java, "Gallery image " + item.toString() + " loading completed!")

                // Posting defers the view updates to the image view's message queue.
                holder.image.post {
                    holder.image.setImage(ImageSource.cachedBitmap(resource))
                    holder.image.visibility = View.VISIBLE
                    holder.loadingIndicator.visibility = View.GONE
                }
            }

            // Receives the drawable set by error() in the request options below, so the icon shown
            // is that resource.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                super.onLoadFailed(errorDrawable)

                TwLog.e(GalleryImageItemPlugin::class.java, "Gallery image " + item.toString() + " loading failed!")

                holder.image.post {
                    holder.image.visibility = View.GONE
                    holder.imageError.visibility = View.VISIBLE
                    // Starting at alpha 0 lets the animation fade the error icon in over 400 ms.
                    holder.imageError.alpha = 0f
                    holder.imageError.setImageDrawable(errorDrawable)

                    holder.imageError.animate().alpha(1f)
                            .setDuration(400)
                            .start()

                    holder.loadingIndicator.visibility = View.GONE
                }
            }
        }

        // Stored before the request starts so onViewRecycled can clear this exact load; otherwise
        // a late result could land on a reused holder now showing another item.
        holder.target = target
        Glide.with(holder.image)
                .asBitmap()
                .load(item.path)
                .apply(RequestOptions().error(R.drawable.ic_image_white_large))
                .into(target)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is GalleryImageHolder) {
            // Clears the load held by the stored target through the application context's request
            // manager.
            Glide.with(holder.itemView.context.applicationContext).clear(holder.target)
        }
    }

    /**
     * Returning the full span count makes each image fill a whole grid row.
     */
    override fun getSpanSize(spanCount: Int) = spanCount

    class GalleryImageHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image = view.findViewById<SubsamplingScaleImageView>(R.id.gallery_image)!!
                .apply { maxScale = 10f }

        val imageError = view.findViewById<ImageView>(R.id.gallery_image_error)!!

        val loadingIndicator: View = view.findViewById<View>(R.id.loading_indicator)!!

        /**
         * Replaced on every bind by the newest target; it is null until the first bind.
         */
        var target: SimpleTarget<Bitmap>? = null
    }

}
