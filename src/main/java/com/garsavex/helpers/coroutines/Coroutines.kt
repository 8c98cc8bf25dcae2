package com.garsavex.helpers.coroutines

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CloseableCoroutineDispatcher
import kotlinx.coroutines.experimental.asCoroutineDispatcher

// Dispatcher for blocking work that is not CPU bound.
val ioContext: CloseableCoroutineDispatcher = ThreadPoolExecutor(10, 100, 600, TimeUnit.SECONDS, LinkedBlockingQueue()).asCoroutineDispatcher()
