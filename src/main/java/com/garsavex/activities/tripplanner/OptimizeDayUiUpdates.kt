package com.garsavex.activities.tripplanner

/**
 * The UI steps of [OptimizeDayCoroutine], run on the UI thread.
 */

/** Shows the waiting dialog before the optimization starts. */
internal class OptimizeDayShowWaiting(private val parent: OptimizeDayCoroutine) {
    fun run() = parent.fragment.optimizeDayWaitingShown()
}

/** The sync before the optimization failed: closes the waiting dialog. */
internal class OptimizeDaySyncFailed(private val parent: OptimizeDayCoroutine) {
    fun run() = parent.fragment.optimizeDayWaitingDismissed()
}

/** The optimization request failed: shows the server's message, else an error. */
internal class OptimizeDayRequestFailed(private val parent: OptimizeDayCoroutine, private val message: String?) {
    fun run() = parent.fragment.optimizeDayMessage(message)
}

/** The sync after the optimization failed: closes the waiting dialog. */
internal class OptimizeDayResyncFailed(private val parent: OptimizeDayCoroutine) {
    fun run() = parent.fragment.optimizeDayWaitingDismissedAgain()
}
