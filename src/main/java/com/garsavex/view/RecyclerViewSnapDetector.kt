package com.garsavex.view

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SnapHelper

/**
 * Reports the position the snap helper settled on whenever the list comes to rest on a new item.
 */
class RecyclerViewSnapDetector(
        private val recyclerView: RecyclerView?,
        private val snapHelper: SnapHelper
) {
    private val listeners = mutableListOf<(Int) -> Unit>()

    var selectedPosition: Int = 0
        private set

    init {
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    update()
                }
            }
        })
    }

    fun addOnSnapListener(listener: (Int) -> Unit) {
        listeners.add(listener)
    }

    fun removeOnSnapListener(listener: (Int) -> Unit) {
        listeners.remove(listener)
    }

    private fun update() {
        val layoutManager = recyclerView?.layoutManager ?: return
        val snapView = snapHelper.findSnapView(layoutManager) ?: return
        val position = layoutManager.getPosition(snapView)
        if (position != RecyclerView.NO_POSITION && position != selectedPosition) {
            selectedPosition = position
            listeners.toList().forEach { it(position) }
        }
    }
}
