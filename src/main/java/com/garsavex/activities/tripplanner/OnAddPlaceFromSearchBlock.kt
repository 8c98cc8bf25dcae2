/*
 * Fills the fragment's location filter options with the guide's defaults, but only when no
 * location types are set yet, then runs onAddPlaceFromSearchUi on the UI dispatcher.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.helpers.filtering.LocationTypeFilterOption
import com.garsavex.helpers.filtering.PlaceFilterActivity
import com.garsavex.helpers.filtering.PlaceFilterConfig
import com.garsavex.helpers.filtering.PlaceFilterOptions
import com.garsavex.helpers.filtering.PlaceFilterSection
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal fun DayOverviewFragment.onAddPlaceFromSearchBlock() {
    // A non-empty set of location types, such as an earlier user choice, is kept as it is.
    val currentOptions = locationFilterOptions
    // Load the default filter options once, leaving out the location types excluded from the day overview
    if (currentOptions.locationTypeFilterOptions.isEmpty()) {
        // The options are not persisted; they cover the guide's root path and everything below it,
        // and only the location type and sorting sections.
        val config = PlaceFilterConfig.Builder()
            .setPersistChanges(false)
            .setGuideId(guide.guideId)
            .setPath("/" + guide.guideId + "/")
            .setDescendPath(true)
            .setRequestedSections(PlaceFilterSection.LOCATION_TYPES, PlaceFilterSection.SORTING)
            .build()
        val defaults = PlaceFilterActivity.loadDefaultOptions(config, language)
        val types = defaults.locationTypeFilterOptions.filter { it.locationTypeId !in DayOverviewFragment.FILTERED_LOCATION_TYPES }
        // The LinkedHashSet keeps the default order and drops duplicate entries.
        locationFilterOptions = PlaceFilterOptions.Builder(defaults).setLocationTypeFilterOptions(LinkedHashSet(types)).build()
    }
    // No UI work is queued once the view is destroyed.
    if (!isViewDestroyed) {
        launch(UI) { onAddPlaceFromSearchUi() }
    }
}
