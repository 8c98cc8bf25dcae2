package com.garsavex.activities.tripplanner

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.models.Language
import com.garsavex.models.PlaceListItem

/**
 * Provides the item of a guide location: the stored, non-deleted item of the location if there is
 * one, else a new item written with the location's data from the guide database in one transaction.
 */
class LocationPlaceListItemProvider(val locationId: Int, val guideId: Int, val language: Language) : PlaceListItemProvider {

    override fun getPlaceListItem(): PlaceListItem {
        val coreHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        coreHelper.placeListItemDao.getNonDeletedItemForPoi(locationId)?.let { return it }

        val guideHelper = DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES)
        val item = PlaceListItem()
        coreHelper.doInTransactionIfSupported(LocationPlaceListItemProviderApplyLambda<Int>(item, this, coreHelper, guideHelper))
        return item
    }
}
