/*
 * Looks up the map thumbnail path for a place's latitude and longitude and starts a Glide load of
 * it, which is handed to a target tied to the fragment.
 */
package com.garsavex.activities.placedetail.pin

import android.content.Context
import com.bumptech.glide.Glide
import com.garsavex.image.PhotoManager
import com.garsavex.models.PlaceListItem

class PinDetailFragmentBLoadMapSnapshotAsync(
        private val owner: PinDetailFragmentB) {
    suspend fun execute(context: Context, tripItem: PlaceListItem) {
        val mapThumbnailPath = PhotoManager.getMapThumbnailPath(context,
                tripItem.androidLocation.latitude, tripItem.androidLocation.longitude)
        // Returns once the load is queued, so the fragment changes only later, when the target's
        // callback runs.
        Glide.with(context)
                .load(mapThumbnailPath).into(
                PinDetailFragmentBLoadMapSnapshotAsyncTarget(
                        owner,
                        mapThumbnailPath))
    }
}
