package com.garsavex.helpers.filtering

import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garsavex.R

/**
 * Holder of a rounded filter tag: the clickable label and the shape behind it, tinted with the
 * highlight colour.
 */
class FilterTagHolder(view: View, @ColorInt highlightColor: Int) : RecyclerView.ViewHolder(view) {
    val text: TextView = view.findViewById<TextView>(R.id.text)!!
    val background: ImageView = view.findViewById<ImageView>(R.id.background)!!

    init {
        background.setColorFilter(highlightColor)
    }
}
