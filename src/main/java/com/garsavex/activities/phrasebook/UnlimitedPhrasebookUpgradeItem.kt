package com.garsavex.activities.phrasebook

/**
 * The row offering Phrasebook Unlimited, with its price in [title].
 */
data class UnlimitedPhrasebookUpgradeItem(val title: String)
