package com.garsavex.activities.placedetail.poi

import com.garsavex.R
import com.garsavex.extensions.android.fragment.toast
import java.io.File

/**
 * Receives the outcome of a user photo upload of a POI page: a stored photo is added to the page's
 * gallery, a failure shows the general error.
 */
class PhotoUploadResultHandler(private val fragment: PoiDetailFragmentB) {

    fun onPhotoUploaded(photo: File) {
        if (fragment.isViewDestroyed || !fragment.isAdded) {
            return
        }
        fragment.toast(R.string.common_done)
        // the gallery is built again from the stored photos; the new photo is the last one
        fragment.locationMedia = null
        fragment.refreshList()
    }

    fun onPhotoUploadFailed() {
        if (fragment.isViewDestroyed || !fragment.isAdded) {
            return
        }
        fragment.dismissWaitingDialog()
        fragment.showGenericErrorToast()
    }
}
