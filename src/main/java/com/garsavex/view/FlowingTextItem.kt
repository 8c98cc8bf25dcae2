package com.garsavex.view

import com.garsavex.adapters.ItemPlugin

/**
 * A paragraph of text in a list.
 */
data class FlowingTextItem(val text: CharSequence) : ItemPlugin.ItemData
