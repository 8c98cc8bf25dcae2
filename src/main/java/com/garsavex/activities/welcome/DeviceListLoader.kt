/*
 * Exposes the account manager's suspending device list refresh for one language as a single run
 * call.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.models.Language

class DeviceListLoader(private val accountManager: UserAccountManager,
                       private val language: Language) {
    suspend fun run() = accountManager.refreshDeviceList(language)
}
