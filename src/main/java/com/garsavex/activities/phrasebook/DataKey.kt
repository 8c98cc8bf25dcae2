package com.garsavex.activities.phrasebook

/**
 * Key of a phrasebook section: its position, its shown name and its language-independent name.
 */
data class DataKey(val index: Int, val sectionName: String, val sectionCommonName: String?)
