/*
 * Returns the package list from the fragment's loadPackageNotifications, unchanged.
 */
package com.garsavex.activities.welcome

import com.garsavex.guide.PackageDataModel

private suspend fun WelcomeAccountFragment.repaintPackageNotifications(): List<PackageDataModel> =
    loadPackageNotifications()
