package com.garsavex.view

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells whether the soft keyboard is open, from how much of the content view the window still
 * shows. Listens only between [enable] and [disable].
 */
class KeyboardUtil(private val activity: Activity, private val contentView: View?) {

    var keyboardVisible: Boolean = false
        private set

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val view = contentView ?: return@OnGlobalLayoutListener
        val visible = Rect()
        view.getWindowVisibleDisplayFrame(visible)
        val screenHeight = view.rootView.height
        // More than a quarter of the screen hidden means a keyboard covers it.
        keyboardVisible = screenHeight > 0 && (screenHeight - visible.bottom) > screenHeight / 4
    }

    private var enabled = false

    fun enable() {
        if (!enabled && contentView != null) {
            contentView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            enabled = true
        }
    }

    fun disable() {
        if (enabled && contentView != null) {
            contentView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
            enabled = false
        }
        keyboardVisible = false
    }
}
