package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType

import java.io.Serializable
import java.util.UUID

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

data class PlaceId @JvmOverloads constructor(@JvmField val type: PlaceListItemType, @JvmField val locationId: Int = 0,
                      @JvmField val itemId: UUID? = null) : Serializable
{
    // A guide location is the same place whether or not it comes with the id of its item.
    override fun equals(other: Any?): Boolean = other is PlaceId && other.type == type && other.locationId == locationId
            && (type == PlaceListItemType.GARSAVEX_LOCATION || other.itemId == itemId)

    override fun hashCode(): Int = (type.hashCode() * 31 + locationId) * 31 +
            (if (type == PlaceListItemType.GARSAVEX_LOCATION) 0 else itemId?.hashCode() ?: 0)
}
