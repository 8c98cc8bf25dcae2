package com.garsavex.activities.tripplanner

internal class ShowOptimizeResult(private val parent: OptimizeDayCoroutine, private val message: String?) {

    /**
     * A null or empty message only dismisses the waiting dialog. Otherwise the info dialog shows
     * the message.
     */
    fun run() {

        // dismiss waiting dialog, or show the returned message instead
        if (message == null || message.isEmpty()) {
            parent.fragment.dismissWaitingDialog()
        } else {
            parent.fragment.dialogManager.showInfo(message)
        }
    }
}
