/*
 * Closes the fragment's waiting dialog and does nothing else.
 */
package com.garsavex.activities.tripplanner

internal fun DayOverviewFragment.optimizeDayWaitingDismissed() {
    dismissWaitingDialog()
}
