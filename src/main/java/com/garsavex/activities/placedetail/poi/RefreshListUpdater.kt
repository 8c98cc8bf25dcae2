/*
 * Applies freshly loaded place data to the detail fragment: it hides the loader, sets the title,
 * and fills the list and gallery adapters. It builds the trip panel and photo upload helper at
 * most once each. It may then open the review or add-photo flow. It ends by re-syncing the snap
 * state.
 */
package com.garsavex.activities.placedetail.poi

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.garsavex.R
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.tripplanner.LocationPlaceListItemProvider
import com.garsavex.activities.tripplanner.TripManagementPanel

import kotlinx.coroutines.experimental.CoroutineScope

class RefreshListUpdater(
        private val fragment: PoiDetailFragmentB,
        private val items: ArrayList<*>,
        private val galleryImages: List<*>) {

    suspend fun CoroutineScope.perform() {
        // Returning early on a detached fragment matters, since the activity cast and options-menu
        // call below need an attached fragment.
        if (fragment.isViewDestroyed || !fragment.isAdded) {
            return
        }

        fragment.loadingIndicator.visibility = View.GONE
        fragment.title = fragment.poiDetail?.guideLocation?.name ?: ""

        fragment.onAddedToTripCountChange()

        fragment.adapter.setData(items)
        fragment.adapter.notifyDataSetChanged()

        // The panel is built only for a non-zero locationId, and the null check stops repeated
        // refreshes from creating a second panel.
        if (fragment.locationId != 0 && fragment.tripPanel == null) {
            fragment.tripPanel = TripManagementPanel(
                    fragment.guide,
                    PlaceLocationPredicate(fragment.locationId),
                    LocationPlaceListItemProvider(fragment.locationId, fragment.guide.guideId, fragment.language),
                    fragment.tripPanelView,
                    Runnable {
                        fragment.onAddedToTripCountChange()
                    })
            fragment.tripPanelView.findViewById<View>(R.id.shadow1)?.visibility = View.GONE
            fragment.tripPanelView.findViewById<View>(R.id.shadow2)?.visibility = View.GONE

            // Stretch the trip panel's list and let it take part in nested scrolling
            fragment.tripPanelView.findViewById<RecyclerView>(R.id.recycler_view).apply {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                requestLayout()
                isNestedScrollingEnabled = true
            }

            fragment.tripPanel!!.show()
        }

        // Only rebuilds the options menu while the fragment is visible to the user.
        if (fragment.userVisibleHint) {
            fragment.activity?.invalidateOptionsMenu()
        }

        fragment.galleryAdapter.setData(galleryImages)
        fragment.galleryAdapter.notifyDataSetChanged()

        // Created once; when restore from the saved instance state returns true, the gallery pager
        // jumps to its last item (itemCount - 1).
        if (fragment.isAdded && fragment.photoUploadHelper == null) {
            fragment.photoUploadHelper = PoiPhotoUploadHelper(
                    fragment.locationId,
                    fragment.language,
                    fragment.activity as AbstractFragmentActivity,
                    fragment,
                    PhotoUploadResultHandler(fragment),
                    2,
                    3,
                    compressImageQuality = 2)
            if (fragment.photoUploadHelper!!.restore(fragment.savedInstanceState)) {
                fragment.galleryPager.scrollToPosition(fragment.galleryAdapter.itemCount - 1)
            }
        }

        // A pending review request wins; the add-photo flow starts only when no review was
        // requested.
        if (fragment.sendReviewOnStart) {
            fragment.onAddReviewClick(PoiDetailFragmentB.ADD_REVIEW_ITEM)
        } else if (fragment.photoUploadHelper?.addPhotoOnStart == true) {
            fragment.photoUploadHelper?.onAddPhotoClick()
        }

        // Re-runs snap handling for the currently selected position so it matches the newly set
        // data.
        fragment.run {
            onSnap(snapDetector.selectedPosition)
        }
    }
}
