/*
 * Sends a device-deactivation call through UserAccountManager for the signed-in user, passing null
 * as the second argument, and returns the response, which may be null.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.account.UserDevice
import com.garsavex.models.Language
import com.garsavex.network.api.DeactivateDeviceResponse

@Throws(Exception::class)
suspend fun deactivateDeviceRequest(
        manager: UserAccountManager,
        device: UserDevice,
        language: Language): DeactivateDeviceResponse? = manager.deactivateDevice(
        manager.signedInUserId,
        null,
        device,
        language)
