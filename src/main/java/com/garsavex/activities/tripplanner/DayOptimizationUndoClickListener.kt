package com.garsavex.activities.tripplanner

import android.view.View

/**
 * The undo action of the day optimization snack bar: undoes the last optimization of the day.
 */
class DayOptimizationUndoClickListener(private val fragment: DayOverviewFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.undoDayOptimization()
    }
}
