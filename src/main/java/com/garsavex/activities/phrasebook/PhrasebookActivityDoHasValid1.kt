/*
 * Asks the coupon service whether the deal's in-app product has a valid discount and, if so, uses
 * the discount product id instead; it then fetches purchase details for the resulting id on the UI
 * thread.
 */
package com.garsavex.activities.phrasebook

import com.garsavex.models.PackageDeal
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.CouponRequest
import com.garsavex.network.api.CouponResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

suspend fun PhrasebookActivity.doHasValid1(deal: PackageDeal) {
  NetworkManager.getInstance().execute<CouponResponse>(
    CouponRequest(
      applicationContext, language, CouponRequest.CouponRequestType.HAS_VALID,
      0, deal.inAppProductId, null
    )
  )?.let {
    // A null response or any failed check leaves packageProductId unchanged.
    if (it.isApiStatusOK && it.isNeverRedeem && it.discountProductId.isNotBlank()) {
      packageProductId = it.discountProductId
    }
  }

  launch(UI) {
    if (!isFinishing && !supportFragmentManager.isDestroyed) {
      billingProvider.retrieveInAppPurchaseDetails(listOf(packageProductId))
    }
  }
}
