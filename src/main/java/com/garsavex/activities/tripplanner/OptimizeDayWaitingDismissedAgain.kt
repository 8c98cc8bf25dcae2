/*
 * The body matches optimizeDayWaitingDismissed: it only closes the waiting dialog.
 */
package com.garsavex.activities.tripplanner

internal fun DayOverviewFragment.optimizeDayWaitingDismissedAgain() {
    dismissWaitingDialog()
}
