package com.garsavex.activities.tripplanner

import android.support.v4.widget.SwipeRefreshLayout

/**
 * Refresh listener
 *
 * Listens to a pull to refresh event on the day's view and invokes [function].
 */
class RefreshListener(private val function: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    /**
     * Runs function directly each time the user pulls to refresh.
     */
    override fun onRefresh() {
        function()
    }
}
