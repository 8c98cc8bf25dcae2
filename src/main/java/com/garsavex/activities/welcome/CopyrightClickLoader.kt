package com.garsavex.activities.welcome

import android.content.Context
import com.garsavex.R
import com.garsavex.guide.GuideDataModel
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.network.api.GetImageInfoResponse
import kotlinx.coroutines.experimental.withContext

class CopyrightClickLoader(private val fragment: WelcomeAccountFragment,
                           private val item: GuideDataModel,
                           private val context: Context) {

    suspend fun run() {
        val imageInfo: GetImageInfoResponse? = withContext(ioContext) {
            // When the item has no transient guide, the block yields null and no request is made,
            // which leads to the error toast.
            item.transientGuide?.let { fetchImageInfo(it, context) }
        }

        // A response counts only when its API status is OK.
        if (imageInfo != null && imageInfo.isApiStatusOK()) {
            fragment.dialogManager.showInfo(fragment.getString(R.string.common_copyright), imageInfo.author)
        } else {
            fragment.showGenericErrorToast()
        }
    }
}
