package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType

import java.io.Serializable
import java.util.UUID

import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

data class PlaceId @JvmOverloads constructor(@JvmField val type: PlaceListItemType, @JvmField val locationId: Int = 0,
                      @JvmField val itemId: UUID? = null) : Serializable
{
}
