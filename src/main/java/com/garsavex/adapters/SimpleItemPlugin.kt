package com.garsavex.adapters

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * A plugin for items that need no binding: it inflates [layoutResId] for every item of
 * [itemClass] and reports a tap on the row. With [fullSpan] the row takes a whole grid row.
 */
class SimpleItemPlugin<T : Any>(
        private val itemClass: Class<T>,
        override val layoutResId: Int,
        private val fullSpan: Boolean,
        private val onClick: (T) -> Unit = {}
) : ItemPlugin<SimpleItemPlugin.Holder, T> {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        internal var itemClass: Class<*>? = null
    }

    override fun newHolder(view: View): Holder = Holder(view).apply { itemClass = this@SimpleItemPlugin.itemClass }

    override fun isFor(item: Any): Boolean = itemClass.isInstance(item)

    override fun isFor(holder: RecyclerView.ViewHolder): Boolean = holder is Holder && holder.itemClass == itemClass

    override fun onBindHolder(holder: Holder, item: T) {
        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getSpanSize(spanCount: Int): Int = if (fullSpan) spanCount else 1
}
