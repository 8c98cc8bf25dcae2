/*
 * Adapts a plain lambda to SwipeRefreshLayout's pull-to-refresh callback, running it on each
 * refresh.
 */
package com.garsavex.activities.tripplanner

import android.support.v4.widget.SwipeRefreshLayout

class TripOverviewFragmentRefreshListener(private val function: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        function.invoke()
    }
}
