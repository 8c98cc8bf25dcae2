/*
 * Builds an indefinite snackbar that reports the day was optimized and offers an undo action. The
 * caller must show it. Swiping it away resets this day's stored last-optimized entry to 0L. Every
 * dismissal also unshifts the FAB menu.
 */
package com.garsavex.activities.tripplanner

import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar
import com.garsavex.R
import com.garsavex.extensions.android.fragment.color
import com.garsavex.helpers.UserSharedPreferences

fun DayOverviewFragment.dayOptimizationUndoSnackBar(): Snackbar {
    // Throws if the fragment has no view when this is called.
    return Snackbar.make(view!!, R.string.trip_planner_day_optimized_message, Snackbar.LENGTH_INDEFINITE).apply {
        setAction(R.string.common_undo, DayOptimizationUndoClickListener(this@dayOptimizationUndoSnackBar))
        setActionTextColor(color(R.color.garsavex_sunflower_yellow))
        addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Only a swipe resets the stored value. Undo clicks and programmatic dismissals
                // leave it unchanged.
                if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE) {
                    UserSharedPreferences.get().setLastOptimizedDay(tripDay.separator.placeListToPlaceListItemId, 0L)
                }

                // This runs for every dismiss event, including undo clicks.
                fabMenu.unShift()
            }
        })
    }
}
