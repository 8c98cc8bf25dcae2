/*
 * Glide callback that runs once the map thumbnail has loaded. It ignores the drawable and passes
 * only the path on to the fragment.
 */
package com.garsavex.activities.placedetail.pin

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

class PinDetailFragmentBLoadMapSnapshotAsyncTarget(
        private val owner: PinDetailFragmentB,
        private val path: String) : SimpleTarget<Drawable>() {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        // The path is stored before refreshList, so the refresh sees it.
        owner.mapSnapshotPath = path
        owner.refreshList()
    }
}
