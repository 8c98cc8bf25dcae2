package com.garsavex.activities.tripplanner

/**
 * The UI steps of [OptimizeDayCoroutine], run on the UI thread.
 */

/** Shows the waiting dialog before the optimization starts. */
internal class OptimizeDayUiUpdate1(private val parent: OptimizeDayCoroutine) {
    fun run() = parent.fragment.optimizeDayWaitingShown()
}

/** The sync before the optimization failed: closes the waiting dialog. */
internal class OptimizeDayUiUpdate2(private val parent: OptimizeDayCoroutine) {
    fun run() = parent.fragment.optimizeDayWaitingDismissed()
}

/** The optimization request failed: shows the server's message, else an error. */
internal class OptimizeDayUiUpdate3(private val parent: OptimizeDayCoroutine, private val message: String?) {
    fun run() = parent.fragment.optimizeDayMessage(message)
}

/** The sync after the optimization failed: closes the waiting dialog. */
internal class OptimizeDayUiUpdate4(private val parent: OptimizeDayCoroutine) {
    fun run() = parent.fragment.optimizeDayWaitingDismissedAgain()
}
