package com.garsavex.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Renders one kind of item in a [RecyclerViewItemPluginAdapter]: it says which items and holders
 * it is for, inflates [layoutResId], creates the holder and binds items to it.
 */
interface ItemPlugin<H : RecyclerView.ViewHolder, T> {

    /**
     * Marker for item models of plugin-driven lists.
     */
    interface ItemData

    val layoutResId: Int

    fun newHolder(view: View): H

    fun isFor(item: Any): Boolean

    fun isFor(holder: RecyclerView.ViewHolder): Boolean

    fun onBindHolder(holder: H, item: T)

    /**
     * How many spans of a grid the item takes; by default the whole row.
     */
    fun getSpanSize(spanCount: Int): Int = spanCount

    fun onViewRecycled(holder: RecyclerView.ViewHolder) {}

    /**
     * Binds an item the adapter found this plugin to be for.
     */
    @Suppress("UNCHECKED_CAST")
    fun bindHolder(holder: RecyclerView.ViewHolder, item: Any) {
        onBindHolder(holder as H, item as T)
    }
}
