package com.garsavex.activities.gallery

import android.widget.Toast

import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.activities.dialogs.IDialogManager
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetImageInfoRequest
import com.garsavex.network.api.GetImageInfoResponse

import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

data class LocationImageCopyrightPresenter(
        private val locationId: Int) : CopyrightPresenter {

    override fun showCopyright(image: GalleryImage, dialogManager: IDialogManager) {
        val appState = AppState.getInstance()
        val appContext = appState.applicationContext
        // Fetch the image info in the background, then show the author on the UI thread
        launch(ioContext) {
            // With "as", any other response type throws ClassCastException inside the IO
            // coroutine.
            val response = NetworkManager.getInstance().execute(
                    GetImageInfoRequest(locationId, appContext)) as GetImageInfoResponse

            launch(UI) {
                // A failed status and an empty author both fall through to the error toast; the
                // return skips the toast only on success.
                if (response.isApiStatusOK) {
                    if (response.getAuthor().isNotEmpty()) {
                        val title = appContext.getString(R.string.common_copyright)
                        dialogManager.showInfo(title, response.getAuthor())
                        return@launch
                    }
                }

                Toast.makeText(appContext, R.string.common_general_error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
