/*
 * Returns the fragment's formatDeviceList result for the given user, unchanged.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.User
import com.garsavex.account.UserDevice

private suspend fun WelcomeAccountFragment.repaintDevices(
    user: User
): List<UserDevice> = formatDeviceList(user)
