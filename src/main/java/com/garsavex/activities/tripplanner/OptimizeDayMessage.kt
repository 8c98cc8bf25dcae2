/*
 * Shows the message, or with null or empty text closes the waiting dialog and shows an error.
 */
package com.garsavex.activities.tripplanner

internal fun DayOverviewFragment.optimizeDayMessage(message: String?) {
    if (message.isNullOrEmpty()) {
        dismissWaitingDialog()
        showGenericErrorToast()
        return
    }

    dialogManager.showInfo(message)
}
