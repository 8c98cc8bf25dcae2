package com.garsavex.helpers.filtering

import android.content.res.Resources

/**
 * A tab of the place filter screen: it shows and edits some sections of the options.
 */
interface FilterOptionsPresenter {
    val handledFilterSections: List<PlaceFilterSection>

    fun getTitle(resources: Resources): String

    /** Writes the options as edited on screen into the builder. */
    fun addEnabledOptions(builder: PlaceFilterOptions.Builder)

    fun setFilterScreenConfig(config: PlaceFilterConfig)

    fun setOptionsWhitelist(whitelistedOptions: PlaceFilterOptions?)

    fun setOptions(options: PlaceFilterOptions)

    fun areOptionsLoaded(): Boolean
}
