/*
 * Creates a place list item for a guide location as a Callable task. It reads the location from
 * the guide database by the provider's location, guide and language, and saves the item in the
 * core database. It then attaches data rows for guide id, location id, name, category sub id,
 * latitude and longitude, and returns what refresh reports.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.database.DatabaseHelper
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemData
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType

import java.util.concurrent.Callable

internal class LocationPlaceListItemProviderApplyLambda<V>(val item: PlaceListItem,
                                                           val provider: LocationPlaceListItemProvider,
                                                           val coreHelper: DatabaseHelper,
                                                           val guideHelper: DatabaseHelper) : Callable<V> {
    override fun call(): V {
        // The cast is unchecked because V is erased, so any V other than Int fails only where the
        // caller uses the result.
        return loadAndSave() as V
    }

    fun loadAndSave(): Int {
        val location = guideHelper.guideLocationDao.getGuideLocationWithId(provider.locationId, provider.guideId,
                provider.language)
        // The type is set before create, so the stored item carries it.
        item.type = PlaceListItemType.GARSAVEX_LOCATION
        coreHelper.placeListItemDao.create(item)
        val dao = coreHelper.placeListItemDataDao
        // Every value is stored as a string, so numbers go through toString.
        dao.createOrUpdate(PlaceListItemData(item, PlaceListItemDataType.GUIDE_ID, provider.guideId.toString()))
        dao.createOrUpdate(PlaceListItemData(item, PlaceListItemDataType.LOCATION_ID, provider.locationId.toString()))
        dao.createOrUpdate(PlaceListItemData(item, PlaceListItemDataType.NAME, location.name))
        dao.createOrUpdate(PlaceListItemData(item, PlaceListItemDataType.LOCATION_TYPE_ID,
                location.categorySubId.toString()))
        dao.createOrUpdate(PlaceListItemData(item, PlaceListItemDataType.LATITUDE,
                location.latitude.toString()))
        dao.createOrUpdate(PlaceListItemData(item, PlaceListItemDataType.LONGITUDE,
                location.longitude.toString()))
        // Refresh reloads the saved item, and its Int result becomes the call's result.
        return coreHelper.placeListItemDao.refresh(item)
    }
}
