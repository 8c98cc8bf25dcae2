@file:JvmName("Views")

package com.garsavex.extensions.android.view

import android.view.View

/**
 * Runs the action on the UI thread after the delay (View.postDelayed).
 */
fun View.post(delayMs: Long, action: () -> Unit): Boolean = postDelayed({ action() }, delayMs)
