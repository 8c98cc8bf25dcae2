/*
 * Runs caller-supplied work on a background dispatcher and, in two of its three overloads, passes
 * completion or the result to a UI-dispatched callback. Each call returns immediately with a Job,
 * or with a DeferredFuture for callers that collect the value themselves.
 */
package com.garsavex.helpers.coroutines

import java.util.concurrent.Callable

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.android.UI

object Asyncer {
    /**
     * cpuBound selects CommonPool; otherwise blocking work goes to ioContext.
     */
    @JvmStatic
    @JvmOverloads
    fun doAsync(async: Runnable, ui: Runnable? = null, cpuBound: Boolean = false): Job = launch(if (cpuBound) CommonPool else ioContext) {
        async.run()
        // The UI callback is posted only after async.run() returns; if run() throws, ui never
        // runs.
        if (null != ui)
            launch(UI) {
                ui.run()
            }
    }

    @JvmStatic
    @JvmOverloads
    fun <S> doAsync(async: Callable<S>, ui: Consumer<in S>, cpuBound: Boolean = false): Job = launch(if (cpuBound) CommonPool else ioContext) {
            val result = async.call()
            // result is computed on the background thread first, then handed across to the UI
            // dispatcher.
            launch(UI) {
                ui.consume(result)
            }
    }

    /**
     * Without a callback, the Callable's value, or its exception, is obtained through the returned
     * DeferredFuture.
     */
    @JvmStatic
    @JvmOverloads
    fun <S> doAsync(async: Callable<S>, cpuBound: Boolean = false): DeferredFuture<S> = DeferredFuture(kotlinx.coroutines.experimental.async(if (cpuBound) CommonPool else ioContext) {
        async.call()
    })
}
