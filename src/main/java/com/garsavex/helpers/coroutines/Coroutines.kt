package com.garsavex.helpers.coroutines

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CloseableCoroutineDispatcher
import kotlinx.coroutines.experimental.asCoroutineDispatcher

// Dispatcher for blocking work that is not CPU bound: up to 100 threads, each ending after ten idle
// minutes (with an unbounded queue the pool never grows past its core size).
val ioContext: CloseableCoroutineDispatcher = ThreadPoolExecutor(100, 100, 600, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }.asCoroutineDispatcher()
