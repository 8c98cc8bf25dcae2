/*
 * Refreshes user data and then the device list on the IO context, in that order, then repaints the
 * fragment.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Language
import kotlinx.coroutines.experimental.withContext

class RefreshUserDataLoader(private val fragment: WelcomeAccountFragment,
                            private val language: Language) {

    suspend fun run() {
        val userAccountManager = UserAccountManager.getInstance()

        withContext(ioContext) {
            userAccountManager.refreshUserData(language)
            userAccountManager.refreshDeviceList(language)
        }

        // This runs only after both refreshes finish, on the caller's context rather than the IO
        // one, so the repaint sees the refreshed data.
        fragment.repaint()
    }
}
