/*
 * Holds the product, promo text and countdown end time shown by one discount banner.
 */
package com.garsavex.activities.welcome

import com.garsavex.billing.PurchasableItem

data class WelcomeEbdBanner(val product: PurchasableItem, val promoText: String, val endTime: Long) {
  // Banners are equal when they are for the same product
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as WelcomeEbdBanner

    if (product.inAppProductId != other.product.inAppProductId) return false

    return true
  }

  override fun hashCode(): Int {
    // Hashes only inAppProductId, so banners that are equal under equals also share a hash.
    return product.inAppProductId.hashCode()
  }
}
