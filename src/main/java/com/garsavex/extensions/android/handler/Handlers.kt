@file:JvmName("Handlers")

package com.garsavex.extensions.android.handler

import android.os.Handler

/**
 * Runs the action on the handler's thread after the delay.
 */
fun Handler.post(delayMs: Long, action: () -> Unit): Boolean = postDelayed({ action() }, delayMs)
