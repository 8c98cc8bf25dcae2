/*
 * Extension functions for Activity: locking the screen orientation to the current one and
 * releasing it, slide transition animations, and private helpers that find views or read values
 * from saved state or the launching intent's extras. JvmName exposes them to Java as static
 * methods of Activities.
 */
@file:JvmName("Activities")

package com.garsavex.extensions.android.activity

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.os.Bundle
import android.support.annotation.IdRes
import android.view.Surface
import android.view.View

import com.garsavex.R

private inline fun <reified T : View> Activity.find(@IdRes id: Int): T = findViewById(id)

/**
 * Maps the current display rotation and size to a fixed orientation constant. For example,
 * ROTATION_90 with a 1920x1080 size gives landscape, while the same rotation with a taller size
 * gives reverse portrait.
 */
fun Activity.lockOrientation() {
    val displayPort = Point()
    windowManager.defaultDisplay.getSize(displayPort)
    val height = displayPort.y
    val width = displayPort.x
    val rotation = windowManager.defaultDisplay.rotation
    when (rotation) {
        Surface.ROTATION_90 -> requestedOrientation = if (width > height)
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT

        Surface.ROTATION_180 -> requestedOrientation = if (height > width)
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE

        Surface.ROTATION_270 -> requestedOrientation = if (width > height)
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        else
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        else -> requestedOrientation = if (height > width)
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }
}

fun Activity.unlockOrientation() {
    // Returns orientation to the user's preference, undoing lockOrientation.
    this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
}

fun Activity.transitionSlideUp() {
    overridePendingTransition(R.anim.an_slide_in_bottom, R.anim.an_fade_out_partial)
}

fun Activity.transitionSlideDown() {
    overridePendingTransition(R.anim.an_fade_in_partial, R.anim.an_slide_out_bottom)
}

/**
 * Saved state wins over the intent extras. A key absent from both yields null. Because T is
 * reified, a stored value of another type throws ClassCastException.
 */
private inline fun <reified T : Any> Activity.restore(key: String,
                                                      savedInstanceState: Bundle?): T? {
    return when {
        savedInstanceState != null && savedInstanceState.containsKey(key) ->
            savedInstanceState.get(key) as T?

        intent?.extras != null -> {
            intent.extras!!.get(key) as T?
        }
        else -> null
    }
}

/**
 * Same lookup order as the nullable restore. If saved state holds the key with a null value, it
 * returns default without checking the extras.
 */
private inline fun <reified T : Any> Activity.restore(key: String,
                                                      savedInstanceState: Bundle?,
                                                      default: T): T {
    return when {
        savedInstanceState != null && savedInstanceState.containsKey(key) -> {
            val value: T? = savedInstanceState.get(key) as T?
            if (value == null) default else value
        }

        intent.extras != null -> {
            val value = intent.extras!!.get(key) as T?
            if (value == null) default else value
        }

        else -> default
    }
}
