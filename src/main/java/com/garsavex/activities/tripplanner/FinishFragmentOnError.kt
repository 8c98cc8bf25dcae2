/*
 * Calls finish on the parent's fragment, exactly as FinishFragment does.
 */
package com.garsavex.activities.tripplanner

internal class FinishFragmentOnError(private val parent: RefreshListCoroutine) {

    fun run() {
        parent.fragment.finish()
    }
}
