/*
 * Carries a list of PlaceList trips and PlaceListCardModel entries as a single list item.
 */
package com.garsavex.activities.welcome

import com.garsavex.activities.tripplanner.PlaceListCardModel
import com.garsavex.models.PlaceList

data class WelcomeTripsItem(
    val trips: List<PlaceList>,
    val cardModels: List<PlaceListCardModel>
) {
  // Equality ignores the content: any two instances are equal
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    return true
  }

  override fun hashCode(): Int {
    // Hashing only the class keeps hashCode consistent with equals, which treats all instances as
    // equal.
    return javaClass.hashCode()
  }
}
