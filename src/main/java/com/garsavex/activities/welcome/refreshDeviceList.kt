/*
 * Asks UserAccountManager to refresh the device list in the given language, returning the
 * resulting User or null.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.User
import com.garsavex.account.UserAccountManager
import com.garsavex.models.Language

@Throws(Exception::class)
suspend fun refreshDeviceList(manager: UserAccountManager, language: Language): User? = manager.refreshDeviceList(language)
