/*
 * Posts a new review for the fragment's location and, when the server accepts it, records it
 * locally and updates the fragment. The network call and database write run in the calling
 * coroutine; only screen work is sent to the UI dispatcher. A server-assigned id links the local
 * row to the server, and the new review is merged into a copied PoiDetail that replaces the
 * fragment's. Each failure path logs and shows a failure action, but only while the fragment's
 * view still exists.
 */
package com.garsavex.activities.placedetail.poi

import android.widget.EditText
import com.garsavex.R
import com.garsavex.account.User
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.extensions.android.fragment.toast
import com.garsavex.helpers.TwLog
import com.garsavex.models.Review
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.AddReviewRequest
import com.garsavex.network.api.AddReviewResponse
import java.sql.SQLException
import java.util.Date
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun CoroutineScope.sendReview(fragment: PoiDetailFragmentB, reviewText: String, poiDetail: PoiDetail, user: User) {
    val request = AddReviewRequest(fragment.applicationContext, fragment.language, fragment.locationId, reviewText)

    // A null response is handled the same way as a non-OK status and goes to the else branch.
    val response: AddReviewResponse? = NetworkManager.getInstance().execute(request)

    if (response != null && response.isApiStatusOK) {
        val location = poiDetail.guideLocation
        val review = Review()
        review.authorId = user.id
        review.authorName = user.username
        review.creationTime = Review.CREATION_TIME_FORMAT.format(Date())
        review.locationId = location.locationId
        review.guideId = location.guideId
        review.reviewText = reviewText
        // The id comes from the server response, so the local row carries the server's identifier.
        review.reviewId = response.reviewId

        try {
            val helper = DBHelperFactory.getHelper(location.guideId, DatabaseType.GUIDES)
            helper.getReviewDao().create(review)
        } catch (e: SQLException) {
            TwLog.e(this::class.java, "Failed inserting review into local database!", e)

            if (!fragment.isViewDestroyed) {
                launch(UI) { with(SendReviewStoreFailed(fragment)) { perform() } }
            }
            // Returning here leaves fragment.poiDetail unchanged, so the review shows up only when
            // it was also stored locally.
            return
        }

        // The new review is appended and then the whole list is re-sorted by creationDate.
        val reviews = (poiDetail.reviews + review).sortedBy { it.creationDate }
        // The fragment gets a copy with the new list; the passed-in PoiDetail is not modified.
        fragment.poiDetail = poiDetail.copy(reviews = reviews)

        // The data update above runs even after the view is gone; only the screen updates are
        // skipped.
        if (!fragment.isViewDestroyed) {
            launch(UI) {
                fragment.dismissWaitingDialog()
                fragment.addReviewView.findViewById<EditText>(R.id.review)
                        .setText("")
                fragment.pageContainer.showBottomSheet(fragment.bottomSheet, fragment)
                fragment.toast(R.string.common_done)
                fragment.refreshList()
            }
        }
    } else {
        TwLog.e(this::class.java, "Add review request failed!")

        if (!fragment.isViewDestroyed) {
            launch(UI) {
                with(SendReviewRequestFailed(fragment)) { perform() }
            }
        }
    }
}
