package com.garsavex.activities.welcome

import com.garsavex.guide.GuideDataModel

data class WelcomeGuidesItem(
    val guides: List<GuideDataModel>
) {
  // Equality ignores the guides: any two instances are equal
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    return true
  }

  /**
   * A class-level hash keeps hashCode consistent with equals, since all instances are equal.
   */
  override fun hashCode(): Int {
    return javaClass.hashCode()
  }


}
