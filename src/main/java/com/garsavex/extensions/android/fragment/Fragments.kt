/*
 * Fragment versions of the Context helpers, plus reading a value back from saved state or
 * arguments, starting an activity, and posting work to the UI thread. toast and color forward to
 * the Context extensions through context!!, so these throw NullPointerException when the fragment
 * has no context. restore looks in savedInstanceState first and uses arguments only when the saved
 * state is null or lacks the key. start builds its Intent from the host activity.
 */
@file:JvmName("Fragments")

package com.garsavex.extensions.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.View

import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.toast

/**
 * Returns null before the fragment has a view or when no view has that id.
 */
private inline fun <reified T : View> Fragment.find(id: Int): T? = view?.findViewById<View>(id) as T?

fun Fragment.toast(text: String, isLong: Boolean = false, appContext: Boolean = false) {
    // context!! throws when the fragment is not attached.
    context!!.toast(text, isLong, appContext)
}

fun Fragment.toast(textResId: Int, isLong: Boolean = false, appContext: Boolean = false) {
    context!!.toast(textResId, isLong, appContext)
}

fun Fragment.color(colorResId: Int) = context!!.color(colorResId)

fun Fragment.drawable(drawableResId: Int) = ContextCompat.getDrawable(context!!, drawableResId)!!

fun Fragment.dimensionPx(dimensionResId: Int) = resources.getDimensionPixelSize(dimensionResId)

fun Fragment.pxToDp(px: Int) = px / resources.displayMetrics.density

fun Fragment.dpToPx(dp: Float) = (dp * resources.displayMetrics.density).toInt()

private inline fun <reified T> Fragment.restore(key: String, savedInstanceState: Bundle?): T? {
    var value: T? = null
    // A key present in saved state with a null value returns null and does not fall back to the
    // arguments.
    if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
        value = savedInstanceState.get(key) as T?
    } else if (this.arguments != null) {
        value = this.arguments?.get(key) as T?
    }
    return value
}

// Falls back to the given default when neither the saved state nor the arguments hold a value
private inline fun <reified T> Fragment.restore(key: String, savedInstanceState: Bundle?, default: T): T {
    // If saved state holds the key with a null value, this returns default without looking at the
    // arguments.
    if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
        val value = savedInstanceState.get(key) as T?
        if (value != null) return value
    } else if (this.arguments != null) {
        val value = this.arguments?.get(key) as T?
        if (value != null) return value
    }
    // Reached when neither bundle gives a non-null value, e.g. saved state null and arguments
    // lacking the key.
    return default
}

private inline fun <reified T : Activity> Fragment.start(startFromActivity: Boolean = false, flags: Int = 0, extras: Bundle = Bundle.EMPTY) {
    // activity!! throws NullPointerException when the fragment is detached.
    val intent = Intent(activity!!, T::class.java).setFlags(flags).putExtras(extras)
    // True starts the Intent from the host activity; otherwise it is started through the fragment
    // itself.
    if (startFromActivity)
        activity!!.startActivity(intent)
    else startActivity(intent)
}

fun Fragment.runOnUiThread(action: () -> Unit) {
    // Does nothing, and never runs action, when the fragment has no activity.
    activity?.runOnUiThread(action)
}
