package com.garsavex.activities.tripplanner

/**
 * The gallery card of tours offered for a day.
 */
data class TripTourGalleryItem(val items: List<TripTourUpsellItem>)
