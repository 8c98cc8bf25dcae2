package com.garsavex.activities.phrasebook

/**
 * A search result of the phrasebook search: a guide's destination.
 */
data class PhrasebookSearchItem(val displayName: String, val locationId: Int, val countryCode: String)
