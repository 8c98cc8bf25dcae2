package com.garsavex.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.support.annotation.ColorInt
import android.support.annotation.DrawableRes
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * An action bar item view: an icon with a small round badge in its top end corner that can be
 * shown or hidden.
 */
class BadgedActionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val density = context.resources.displayMetrics.density
    private val icon = ImageView(context)
    private val badgeShape = GradientDrawable().apply { shape = GradientDrawable.OVAL }
    private val badge = View(context)

    init {
        val size = (48 * density).toInt()
        minimumWidth = size
        minimumHeight = size
        isClickable = true
        icon.scaleType = ImageView.ScaleType.CENTER
        addView(icon, LayoutParams(size, size, Gravity.CENTER))
        val badgeSize = (8 * density).toInt()
        val badgeMargin = (12 * density).toInt()
        badge.background = badgeShape
        badge.visibility = View.GONE
        addView(badge, LayoutParams(badgeSize, badgeSize, Gravity.TOP or Gravity.END).apply {
            topMargin = badgeMargin
            marginEnd = badgeMargin
            rightMargin = badgeMargin
        })
    }

    fun setIconResId(@DrawableRes iconResId: Int) {
        icon.setImageResource(iconResId)
    }

    fun setBadgeColor(@ColorInt color: Int) {
        badgeShape.setColor(color)
        badge.invalidate()
    }

    fun setShowBadge(show: Boolean) {
        badge.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun isBadgeShown(): Boolean = badge.visibility == View.VISIBLE
}
