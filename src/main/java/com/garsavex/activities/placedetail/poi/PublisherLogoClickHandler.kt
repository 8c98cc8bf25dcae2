/*
 * Fetches content-source info for the author on a publisher-logo click and shows its title and
 * description in an info dialog, or a generic error toast when the status isn't OK or the
 * description is empty.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.helpers.coroutines.ioContext
import kotlinx.coroutines.experimental.CoroutineScope
import kotlinx.coroutines.experimental.withContext

class PublisherLogoClickHandler(private val fragment: PoiDetailFragmentB, private val authorId: Int?) {
    private val loader: PublisherLogoResponseLoader = PublisherLogoResponseLoader(fragment, authorId)

    suspend fun CoroutineScope.perform() {
        val r = withContext(ioContext) {
            loader.fetch()
        }

        // The fetch suspends, so the fragment's view may already be destroyed here; any UI work is
        // skipped then.
        if (fragment.isViewDestroyed) {
            return
        }

        if (r.isApiStatusOK) {
            if (r.description.isNotEmpty()) {
                fragment.dialogManager.showInfo(r.title, r.description)
            } else {
                fragment.showGenericErrorToast()
            }
        } else {
            fragment.showGenericErrorToast()
        }
    }
}
