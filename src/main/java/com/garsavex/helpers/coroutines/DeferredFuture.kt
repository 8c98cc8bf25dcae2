package com.garsavex.helpers.coroutines

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.TimeoutCancellationException
import kotlinx.coroutines.experimental.runBlocking
import kotlinx.coroutines.experimental.withTimeout

/**
 * A [Future] over a coroutine's [Deferred] result, for Java callers that block or cancel.
 */
class DeferredFuture<S>(private val deferred: Deferred<S>) : Future<S> {

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = deferred.cancel()

    override fun isCancelled(): Boolean = deferred.isCancelled

    override fun isDone(): Boolean = deferred.isCompleted

    override fun get(): S = runBlocking {
        try {
            deferred.await()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw ExecutionException(e)
        }
    }

    override fun get(timeout: Long, unit: TimeUnit): S = runBlocking {
        try {
            withTimeout(unit.toMillis(timeout)) {
                deferred.await()
            }
        } catch (e: TimeoutCancellationException) {
            throw TimeoutException(e.message)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            throw ExecutionException(e)
        }
    }
}
