/*
 * Tracks a selection of Serializable values across screens. The whole helper is stored in a Bundle
 * or Intent under one key and read back by the companion factories. selected starts as a copy of
 * preselected. toggleSelection changes it, and getNewlySelected compares it against preselected.
 */
package com.garsavex.helpers

import android.content.Intent
import android.os.Bundle

import java.io.Serializable
import java.util.LinkedHashSet

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class SelectionHelper<T : Serializable>(
    @JvmField val selectionMode: Int,
    @JvmField val preselected: LinkedHashSet<T> = linkedSetOf(),
    @JvmField val noSelectionWarning: String = "")
  : Serializable {

  /**
   * This is a separate copy, so toggling never changes preselected and the comparison in
   * getNewlySelected stays meaningful.
   */
  @JvmField val selected: LinkedHashSet<T> = linkedSetOf<T>().apply { addAll(preselected) }
  @JvmField val selectionEnabled = selectionMode != SELECTION_MODE_NONE

  companion object {
    const val KEY_SELECTION_HELPER = "KEY_SELECTION_HELPER"

    const val SELECTION_MODE_NONE = -1
    const val SELECTION_MODE_SINGLE = 1
    const val SELECTION_MODE_MULTIPLE = 2
    const val SELECTION_MODE_CONSERVATIVE_MULTIPLE = 3

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T: Serializable> fromResult(intent: Intent): SelectionHelper<T>? = intent.getSerializableExtra(KEY_SELECTION_HELPER) as SelectionHelper<T>?

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun <T: Serializable> fromArguments(arguments: Bundle): SelectionHelper<T> =
        arguments.getSerializable(KEY_SELECTION_HELPER) as SelectionHelper<T>? ?: SelectionHelper(SELECTION_MODE_NONE)
  }

  fun saveState(bundle: Bundle) = bundle.putSerializable(KEY_SELECTION_HELPER, this)
  fun addToIntent(intent: Intent) = intent.putExtra(KEY_SELECTION_HELPER, this)
  fun shouldShowNoSelectionWarning() = selected.isEmpty() && noSelectionWarning.isNotEmpty()
  /**
   * Example: with preselected {a, b} and selected {b, c}, the result is {c}, in insertion order.
   */
  fun getNewlySelected() = linkedSetOf<T>().apply { addAll(selected); removeAll(preselected) }

  // Returns true if the item is selected after the toggle
  fun toggleSelection(it: T) = (!selected.remove(it)).apply {
    if (this) {
      if (selectionMode == SELECTION_MODE_SINGLE) selected.clear()
      selected.add(it)
    }
  }

}
