package com.garsavex.helpers

import android.widget.ImageView

/**
 * An image cell of [ImageItemPlugin]: a drawable resource (optionally tinted) or an image path or
 * URL, whether it is selected and how it is scaled.
 */
sealed class ImageItem {
    abstract var selected: Boolean
    abstract val scaleType: ImageView.ScaleType

    data class ResourceImageItem @JvmOverloads constructor(
            val resId: Int,
            val tint: Int? = null,
            override var selected: Boolean = false,
            override val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE
    ) : ImageItem()

    data class PathImageItem @JvmOverloads constructor(
            val path: String,
            override var selected: Boolean = false,
            override val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    ) : ImageItem()
}
