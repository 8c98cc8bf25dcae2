package com.garsavex.activities.placedetail

import com.garsavex.map.provider.MapIcon

/**
 * A map thumbnail of a place with its pin drawn on top: [snapshotFilePath] is the image file
 * (empty while not loaded), [mapIcon] the pin art tinted with the two colours.
 */
data class MapSnapshotItem(
        val snapshotFilePath: String,
        val mapIcon: MapIcon,
        val backgroundTintColor: Int,
        val iconTintColor: Int)
