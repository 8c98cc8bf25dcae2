/*
 * Extension functions on Context that show toasts, resolve colours, drawables and dimensions,
 * convert between pixels and dp, copy text to the clipboard, and build and start an activity
 * Intent. Both toast overloads pick either this context or the application context and then show a
 * Toast, and toClipboard reuses the string overload for its confirmation. The private start builds
 * its Intent through the private intent helper.
 */
@file:JvmName("Contexts")

package com.garsavex.extensions.android.context

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.garsavex.R

fun Context.toast(text: String, isLong: Boolean = false, appContext: Boolean = false) {
    // When appContext is true the toast is made with the application context instead of this one.
    val context = if (appContext) applicationContext else this
    val toast = Toast.makeText(context, text, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
    toast.show()
}

fun Context.toast(textResId: Int, isLong: Boolean = false, appContext: Boolean = false) {
    val context = if (appContext) applicationContext else this
    val toast = Toast.makeText(context, getString(textResId), if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
    toast.show()
}

fun Context.color(colorResId: Int) = ContextCompat.getColor(this, colorResId)

/**
 * The !! throws NullPointerException when ContextCompat returns null for the resource.
 */
fun Context.drawable(drawableResId: Int) = ContextCompat.getDrawable(this, drawableResId)!!

fun Context.dimensionPx(dimensionResId: Int) = resources.getDimensionPixelSize(dimensionResId)

/**
 * Divides by the screen density and returns a Float, e.g. 30 px at density 1.5 gives 20.0 dp.
 */
fun Context.pxToDp(px: Int) = px / resources.displayMetrics.density

/**
 * toInt truncates, e.g. 10.5 dp at density 1.5 is 15.75 and becomes 15 px.
 */
fun Context.dpToPx(dp: Float) = (dp * resources.displayMetrics.density).toInt()

fun Context.toClipboard(label: CharSequence, text: CharSequence, toastMessage: String = getString(R.string.common_copied)) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, text)
    clipboard.setPrimaryClip(clip)
    // Passing an empty message copies the text without showing any toast.
    if (toastMessage.isNotEmpty())
        toast(toastMessage)
}

private inline fun <reified T : Activity> Context.intent() =
        Intent(this, T::class.java)


private inline fun <reified T : Activity> Context.start(flags: Int = 0, extras: Bundle = Bundle.EMPTY) {
    // setFlags replaces any flags already on the Intent, and the default Bundle.EMPTY adds no
    // extras.
    val intent = intent<T>().setFlags(flags).putExtras(extras)
    startActivity(intent)
}
