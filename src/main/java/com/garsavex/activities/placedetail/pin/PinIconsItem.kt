package com.garsavex.activities.placedetail.pin

import com.garsavex.models.PlaceItemPinType

/**
 * The icon chooser row of a pin; holds the pin type currently chosen.
 */
class PinIconsItem(private var type: PlaceItemPinType) {

    fun getPinType(): PlaceItemPinType = type

    fun setPinType(pinType: PlaceItemPinType) {
        type = pinType
    }
}
