/*
 * Deactivates a device behind a waiting dialog, refreshes the device list only after an OK API
 * status, then repaints or shows an error.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.account.UserDevice
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Language

import kotlinx.coroutines.experimental.withContext

@Throws(RuntimeException::class)
suspend fun WelcomeAccountFragment.deactivateDeviceAsync(device: UserDevice, language: Language) {
    showWaitingDialog()

    val manager = UserAccountManager.getInstance()

    val response = withContext(ioContext) {
        deactivateDeviceRequest(manager, device, language)
    }

    if (response?.isApiStatusOK == true) {
        withContext(ioContext) {
            refreshDeviceList(manager, language)
        }
    }

    // Stops before any UI call if the view was destroyed or the fragment detached while the
    // requests ran.
    if (isViewDestroyed || !isAdded) return

    dismissWaitingDialog()

    if (response?.isApiStatusOK == true) {
        repaint()
    } else if (response?.userMessage.isNullOrBlank()) {
       showGenericErrorToast()
    } else {
        // A null response makes userMessage null and takes the toast branch, so response is
        // non-null here.
        dialogManager.showError(response!!.userMessage)
    }
}
