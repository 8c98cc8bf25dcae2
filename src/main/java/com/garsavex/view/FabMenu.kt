package com.garsavex.view

import android.support.annotation.MenuRes
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.garsavex.R

/**
 * A floating action button in the bottom end corner of [root] that opens a small menu of the
 * items of [menuResId] (icon buttons with their titles) above it. Tapping an item closes the menu
 * and hands the item id to [onOptionTap]. The button can move up out of the way of a snackbar.
 */
class FabMenu(
        private val root: ViewGroup,
        @MenuRes menuResId: Int,
        private val onOptionTap: (Int) -> Unit
) {
    private val context = root.context
    private val density = context.resources.displayMetrics.density
    private val margin = (16 * density).toInt()

    val fab: FloatingActionButton = FloatingActionButton(context)
    private val options = LinearLayout(context)

    var menuShown: Boolean = false
        private set

    private var shift = 0f

    init {
        val menu: Menu = PopupMenu(context, root).menu
        MenuInflater(context).inflate(menuResId, menu)

        options.orientation = LinearLayout.VERTICAL
        options.gravity = Gravity.END
        options.visibility = View.GONE
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.gravity = Gravity.CENTER_VERTICAL or Gravity.END
            val label = TextView(context)
            label.text = item.title
            label.setPadding(margin / 2, margin / 4, margin / 2, margin / 4)
            row.addView(label)
            val button = FloatingActionButton(context)
            button.size = FloatingActionButton.SIZE_MINI
            button.setImageDrawable(item.icon)
            button.contentDescription = item.title
            button.id = item.itemId
            val onTap = View.OnClickListener {
                hideMenu()
                onOptionTap(item.itemId)
            }
            button.setOnClickListener(onTap)
            label.setOnClickListener(onTap)
            row.addView(button)
            options.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fab.setImageResource(R.drawable.ic_add_white_24dp)
        fab.setOnClickListener { toggleMenu() }

        root.addView(options, newParams((72 * density).toInt() + margin))
        root.addView(fab, newParams(margin))
    }

    private fun newParams(bottomMargin: Int): ViewGroup.LayoutParams {
        val width = ViewGroup.LayoutParams.WRAP_CONTENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        val gravity = Gravity.BOTTOM or Gravity.END
        return when (root) {
            is CoordinatorLayout -> CoordinatorLayout.LayoutParams(width, height).apply {
                this.gravity = gravity
                setMargins(margin, margin, margin, bottomMargin)
            }
            is FrameLayout -> FrameLayout.LayoutParams(width, height, gravity).apply {
                setMargins(margin, margin, margin, bottomMargin)
            }
            else -> ViewGroup.MarginLayoutParams(width, height).apply {
                setMargins(margin, margin, margin, bottomMargin)
            }
        }
    }

    fun toggleMenu() {
        if (menuShown) hideMenu() else showMenu()
    }

    private fun showMenu() {
        menuShown = true
        options.visibility = View.VISIBLE
        fab.animate().rotation(45f).start()
    }

    private fun hideMenu() {
        menuShown = false
        options.visibility = View.GONE
        fab.animate().rotation(0f).start()
    }

    /** Moves the button and its menu up by the height of a snackbar. */
    fun shiftForSnackbar() {
        shift = -(48 * density)
        fab.animate().translationY(shift).start()
        options.animate().translationY(shift).start()
    }

    /** Moves the button and its menu back after [shiftForSnackbar]. */
    fun unShift() {
        shift = 0f
        fab.animate().translationY(0f).start()
        options.animate().translationY(0f).start()
    }
}
