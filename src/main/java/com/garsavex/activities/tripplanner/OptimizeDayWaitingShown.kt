/*
 * Opens the fragment's waiting dialog and does nothing else.
 */
package com.garsavex.activities.tripplanner

internal fun DayOverviewFragment.optimizeDayWaitingShown() {
    showWaitingDialog()
}
