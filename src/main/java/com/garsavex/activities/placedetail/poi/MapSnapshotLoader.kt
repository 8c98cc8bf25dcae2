/*
 * Builds a map thumbnail path from the POI's latitude and longitude and asks Glide to load it. The
 * path is stored on the fragment and its list refreshed only after the image has loaded.
 */
package com.garsavex.activities.placedetail.poi

import android.content.Context
import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.garsavex.image.PhotoManager

/**
 * Loads the map snapshot of the POI's location and hands its path to the fragment once it is ready.
 */
internal class MapSnapshotLoader(
    private val fragment: PoiDetailFragmentB,
    private val poiDetail: PoiDetail,
    private val context: Context
) {
    fun load() {
        val guideLocation = poiDetail.guideLocation
        val mapThumbnailPath = PhotoManager.getMapThumbnailPath(context,
            guideLocation.latitude, guideLocation.longitude)
        Glide.with(context)
            .load(mapThumbnailPath)
            .into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable,
                                             transition: Transition<in Drawable>?) {
                    // The decoded drawable is dropped and only the path is stored. If loading
                    // never succeeds, the fragment stays unchanged.
                    fragment.mapSnapshotPath = mapThumbnailPath
                    fragment.refreshList()
                }
            })
    }
}
