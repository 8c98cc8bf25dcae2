/*
 * Calls finish on the fragment held by the given RefreshListCoroutine.
 */
package com.garsavex.activities.tripplanner

internal class FinishFragment(private val parent: RefreshListCoroutine) {

    fun run() {
        parent.fragment.finish()
    }
}
