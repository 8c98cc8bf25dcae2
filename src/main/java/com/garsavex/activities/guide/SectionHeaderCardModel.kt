package com.garsavex.activities.guide

/**
 * A section header row; [showMoreText] labels an optional "show more" action.
 */
data class SectionHeaderCardModel @JvmOverloads constructor(
        val name: String,
        val showMoreText: String? = null
) : GuideGridCardModel
