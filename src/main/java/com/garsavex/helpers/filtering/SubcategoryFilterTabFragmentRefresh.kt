package com.garsavex.helpers.filtering

import com.garsavex.R
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Refreshes the subcategory list in a coroutine and updates the list UI on the UI thread
 * once it is done.
 */
internal suspend fun SubcategoryFilterTabFragment.refreshList() {
    // Both groups are loaded only when neither was given; a positive value for either one skips
    // both loads.
    if (locationTypeGroup <= 0 && facilityTypeGroup <= 0) {
        locationTypeGroup = loadLocationTypeGroup().await()
        facilityTypeGroup = loadFacilityTypeGroup().await()
    }
    // Even after loading, at least one group must be positive, or the refresh fails.
    if (locationTypeGroup <= 0 && facilityTypeGroup <= 0) {
        throw IllegalStateException("Must either provide a locationTypeGroup or a facilityTypeGroup!")
    }

    // fill up our lookups
    if (locationTypeToFilterableFactTypes.isEmpty()) {
        // The lookups are filled only while empty, so later refreshes reuse them.
        val locationFactFilterable = loadLocationFactFilterable().await()
        locationTypeToFilterableFactTypes += locationFactFilterable.groupBy(
            { it.locationType },
            { it.factType }
        )
        // Where several entries share a fact type, associate keeps the last one.
        factTypeToFactFilterable += locationFactFilterable.associate { it.factType to it }
    }
    // get the data for the list to display
    val locationCategory = if (locationTypeGroup <= 0) null else loadLocationTypes().await()
    val facilityCategory = if (facilityTypeGroup <= 0) null else loadFacilityTypes().await()
    val items = arrayListOf<Any>()

    // bail if we're not attached
    if (!isAdded) {
        // Returning here keeps getString and activity!! below from running on a detached fragment.
        return
    }
    if (locationCategory != null) {
        categoryTitle = locationCategory.name
        items.add(locationCategory.copy(getString(R.string.ssc_category)))
        items += locationCategory.sectionItems

        // get the fact filters for the listed location types
        val locationTypeIds = locationCategory.sectionItems.map {
            (it as LocationTypeListItem).type.locationTypeId
        }.toSet()
        items += loadFacts(locationTypeIds, activity!!.resources).await()
        // bail if we were detached while the fact filters loaded
        if (!isAdded) {
            return
        }
    }
    if (facilityCategory != null) {
        // When both categories load, the facility name replaces the location title.
        categoryTitle = facilityCategory.name
        items.add(facilityCategory.copy(getString(R.string.ssc_category)))
        items += facilityCategory.sectionItems
    }
    // The adapter is touched only on the UI thread, and only while the view still exists.
    if (!isViewDestroyed) {
        launch(UI) {
            adapter.setItems(items)
        }
    }
}
