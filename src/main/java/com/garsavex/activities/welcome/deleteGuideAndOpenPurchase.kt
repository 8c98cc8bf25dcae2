/*
 * Deletes a guide on ioContext, then, if the fragment still has its view and is attached,
 * dismisses the waiting dialog, unlocks orientation and opens the purchase screen for the guide,
 * or the restore-purchases screen when deletion failed.
 */
package com.garsavex.activities.welcome

import com.garsavex.activities.MainActivity
import com.garsavex.activities.RestorePurchasesActivity
import com.garsavex.activities.purchase.PurchaseActivity
import com.garsavex.analytics.PurchaseSource
import com.garsavex.billing.PurchasableItem
import com.garsavex.guide.GuideDataModel
import com.garsavex.helpers.ActivityHelper
import com.garsavex.helpers.coroutines.ioContext

import kotlinx.coroutines.experimental.withContext

@Throws(Exception::class)
suspend fun WelcomeAccountFragment.deleteGuideAndOpenPurchase(dataModel: GuideDataModel) {
    val result = withContext(ioContext) {
        deleteGuideSuccess(dataModel)
    }

    if (isViewDestroyed || !isAdded) return

    dismissWaitingDialog()
    ActivityHelper.unlockOrientation(activity!!)

    // A false result covers both a failed DeleteGuideTask and a failed removal of the cloud guide
    // row.
    if (!result) {
        val restoreIntent = RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, true, applicationContext)
        startActivity(restoreIntent)
    } else {
        startActivity(PurchaseActivity.newPurchaseIntent(dataModel.transientGuide as PurchasableItem, PurchaseSource.GUIDE_PURCHASE, activity!!))
    }
}
