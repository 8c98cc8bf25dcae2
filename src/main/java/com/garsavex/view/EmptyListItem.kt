package com.garsavex.view

/**
 * The row a list shows when it has nothing else to show.
 */
data class EmptyListItem(val message: String)
