package com.garsavex.view

/**
 * A titled group of list items. In a [com.garsavex.adapters.RecyclerViewItemPluginAdapter] the
 * header is shown as a row and followed by one row per item of [sectionItems] (in their order).
 */
data class SectionHeader(
        val name: String,
        val sectionItems: Collection<Any>,
        val id: Int
)
