package com.garsavex.activities.tripplanner

import android.view.View
import com.garsavex.extensions.android.view.post

internal class ApplyRefreshedItems(private val parent: RefreshListCoroutine,
                                   private val items: ArrayList<Any>,
                                   private val tourTipsEnabled: Boolean) {

    fun run() {

        parent.fragment.run {
            // mark refresh operation completed
            loadingIndicator.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false

            // Read the old count and last item before setData replaces the adapter contents.
            val oldCount = adapter.itemCount
            val newCount = items.size

            val oldLastItem: Any? = if (adapter.items.isNotEmpty()) adapter.items.last() else null
            val newLastItem: Any? = if (items.isNotEmpty()) items.last() else null

            // apply refreshed items on adapter
            adapter.setData(items)

            // inform RecyclerAdapter that the data has changed completely
            adapter.notifyDataSetChanged()

            // Throws if the fragment is no longer attached to an activity.
            activity!!.invalidateOptionsMenu()

            // see if we need to show/hide the undo optimization snack bar
            updateUndoOptimizationSnackBar()

            // show tutorials if needed
            recyclerView.post(1000) {
                showAddPlacesTutorialIfNeeded()
                showOptimizationTutorialIfNeeded()
            }

            // if the last item changed and new items were added,
            // move list to lower edge to make added items more notable
            if (newLastItem != null && oldLastItem != null && newLastItem != oldLastItem && newCount > oldCount) {
                // Scrolls only when both lists are non-empty, the last item differs and the list
                // grew. For example, growing from 5 to 7 items scrolls to index 6.
                recyclerView.post(500) {
                    recyclerView.scrollToPosition(adapter.itemCount - 1)
                }
            }

            // load tour tips async
            if (!tourTipsLoaded && tourTipsEnabled) {
                // Loads tour tips only while they are not yet loaded.
                loadTourTipsAsync()
            }
        }
    }
}
