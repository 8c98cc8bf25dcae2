package com.garsavex.activities.placedetail.poi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.AbstractFragmentActivity
import com.garsavex.activities.fragments.AbstractFragment
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.image.PhotoManager
import com.garsavex.models.Language
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.ImageUploadRequest
import com.garsavex.network.api.ImageUploadResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext
import java.io.File
import java.io.IOException

/**
 * Lets the signed-in user add a photo of a POI: the photo is picked with the system picker
 * ([pickRequestCode]) and, when no picker is available, taken with the camera
 * ([cameraRequestCode]); it is then resized, uploaded and stored with its media id among the
 * user's photos of the POI. The host fragment forwards [onActivityResult] and [onSaveInstanceState].
 */
class PoiPhotoUploadHelper(
        private val locationId: Int,
        private val language: Language,
        private val activity: AbstractFragmentActivity,
        private val fragment: AbstractFragment,
        private val resultHandler: PhotoUploadResultHandler,
        private val cameraRequestCode: Int,
        private val pickRequestCode: Int,
        private val compressImageQuality: Int) {

    /** The photo file being filled by the picker or camera, kept across recreation. */
    private var pendingPhoto: File? = null

    /** True when the page was recreated while the user was signing in to add a photo. */
    var addPhotoOnStart: Boolean = false
        private set

    /**
     * Reads the state saved by [onSaveInstanceState].
     * @return true when a photo was waiting to be added
     */
    fun restore(state: Bundle?): Boolean {
        if (state == null) {
            return false
        }
        addPhotoOnStart = state.getBoolean(KEY_ADD_PHOTO_ON_START, false)
        pendingPhoto = state.getString(KEY_PENDING_PHOTO)?.let { File(it) }
        return pendingPhoto != null
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(KEY_ADD_PHOTO_ON_START, addPhotoOnStart)
        pendingPhoto?.let { outState.putString(KEY_PENDING_PHOTO, it.absolutePath) }
    }

    fun onAddPhotoClick() {
        addPhotoOnStart = false
        val user = UserAccountManager.getInstance().signedInUser
        if (user == null) {
            activity.dialogManager.showError(activity.getString(R.string.poi_detail_add_photo_sign_in))
            return
        }
        val file = PhotoManager.newTempUserPoiPhotoFile(locationId, user)
        if (file == null) {
            fragment.showGenericErrorToast()
            return
        }
        pendingPhoto = file
        val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
            addCategory(Intent.CATEGORY_OPENABLE)
        }
        if (pick.resolveActivity(activity.packageManager) != null) {
            fragment.startActivityForResult(pick, pickRequestCode)
        } else {
            val capture = Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
            if (capture.resolveActivity(activity.packageManager) == null) {
                pendingPhoto = null
                file.delete()
                fragment.showGenericErrorToast()
                return
            }
            fragment.startActivityForResult(capture, cameraRequestCode)
        }
    }

    /**
     * @return true when the result belonged to this helper
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != pickRequestCode && requestCode != cameraRequestCode) {
            return false
        }
        val file = pendingPhoto ?: return true
        pendingPhoto = null
        if (resultCode != Activity.RESULT_OK || data == null) {
            file.delete()
            return true
        }
        val appContext = activity.applicationContext
        fragment.showWaitingDialog()
        launch(UI) {
            val stored = withContext(ioContext) {
                try {
                    if (requestCode == pickRequestCode) {
                        val uri = data.data ?: throw IOException("No photo picked")
                        appContext.contentResolver.openInputStream(uri).use { input ->
                            file.outputStream().use { output -> input!!.copyTo(output) }
                        }
                    } else {
                        val bitmap = data.extras?.get("data") as android.graphics.Bitmap?
                                ?: throw IOException("No photo taken")
                        file.outputStream().use { output ->
                            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 100, output)
                        }
                    }
                    upload(file)
                } catch (e: IOException) {
                    TwLog.e(PoiPhotoUploadHelper::class.java, "Adding the photo failed", e)
                    file.delete()
                    null
                }
            }
            fragment.dismissWaitingDialog()
            AnalyticsManager.getInstance().logPoiPhotoUploaded(stored != null)
            if (stored != null) resultHandler.onPhotoUploaded(stored) else resultHandler.onPhotoUploadFailed()
        }
        return true
    }

    private fun upload(photo: File): File? {
        val resized = PhotoManager.resizeUserPoiPhoto(photo, true) ?: return null
        val request = ImageUploadRequest(activity.applicationContext, language, resized, locationId, null, true)
        val response: ImageUploadResponse? = NetworkManager.getInstance().execute(request)
        if (response == null || !response.isApiStatusOK) {
            TwLog.e(PoiPhotoUploadHelper::class.java, "Photo upload failed: $response")
            resized.delete()
            return null
        }
        return PhotoManager.addMediaIdToUserPoiPhoto(resized, response.fileUploadId)
    }

    private companion object {
        const val KEY_PENDING_PHOTO = "PoiPhotoUploadHelper.pendingPhoto"
        const val KEY_ADD_PHOTO_ON_START = "PoiPhotoUploadHelper.addPhotoOnStart"
    }
}
