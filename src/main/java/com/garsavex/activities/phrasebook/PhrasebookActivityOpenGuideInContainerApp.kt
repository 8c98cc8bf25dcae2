/*
 * Records a guide upsell intent with the API, then on the UI thread closes the waiting dialog and
 * opens the container app. The activity's state is checked before the request, after it and again
 * inside the UI coroutine, because the activity may finish or be destroyed in between.
 */
package com.garsavex.activities.phrasebook

import android.content.ComponentName
import android.content.Intent
import com.garsavex.Main
import com.garsavex.R
import com.garsavex.account.UserAccountManager
import com.garsavex.api.ApiManager
import com.garsavex.helpers.ActivityHelper
import com.garsavex.models.Guide
import com.garsavex.network.api.SetUpsellIntentRequest
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

internal suspend fun PhrasebookActivity.openGuideInContainerApp(guide: Guide) {
  if (!supportFragmentManager.isDestroyed && !isFinishing) {
    ApiManager.getInstance().setUpsellIntent(
      applicationContext,
      language,
      guide.locationId,
      UserAccountManager.getInstance().signedInUser?.identityProvider,
      SetUpsellIntentRequest.UpsellIntentType.GUIDE_UPSELL
    )
    if (!supportFragmentManager.isDestroyed && !isFinishing) {
      launch(UI) {
        if (!supportFragmentManager.isDestroyed && !isFinishing) {
          dismissWaitingDialog()
          val containerAppId = getString(R.string.application_id_container_app)
          // If the container app is installed, this builds an explicit intent for its Main
          // component; otherwise it builds an external-link intent to the upsell page.
          val containerAppIntent = ActivityHelper.isAppInstalled(applicationContext!!, containerAppId).let { installed ->
            if (installed) {
              Intent().apply {
                component = ComponentName(
                  containerAppId, Main::class.java.name
                )
              }
            } else ActivityHelper.createExternalUrlIntent(getString(R.string.adeven_container_app_upsell_link_all_guides))
          }
          startActivity(containerAppIntent)
        }
      }
    }
  }
}
