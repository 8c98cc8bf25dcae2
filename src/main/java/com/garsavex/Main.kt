package com.garsavex

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.garsavex.activities.MainActivity
import com.garsavex.deeplink.DeeplinkManager
import com.garsavex.deeplink.Deeplinker
import com.garsavex.deeplink.IntentRouter
import com.garsavex.extensions.android.context.toast
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.network.NetworkManager
import com.garsavex.network.api.GetPushNotificationDetailsRequest
import com.garsavex.network.api.GetPushNotificationDetailsResponse
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * The launcher: opens the start screen and hands a link (the intent's data: a dynamic link or a
 * plain one) to the [DeeplinkManager]; what the link routes to is started above the start screen
 * when the manager reports it. A push with details (opened from its notification) has them
 * fetched: its message is shown, its link followed the same way, and it is no longer pending.
 * It then finishes.
 */
class Main : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start-up ends here: from now on, coming to the foreground extends the session and syncs.
        (application as AppState).setStartupComplete(true)

        startActivity(Intent(this, MainActivity::class.java))

        if (intent?.data != null) {
            followLink(intent)
        }
        if (intent?.getBooleanExtra("PUSH_NOTIFICATION_HAS_DETAILS", false) == true) {
            val id = intent.getIntExtra("PUSH_NOTIFICATION_ID", -1)
            launch(ioContext) {
                val details: GetPushNotificationDetailsResponse? = NetworkManager.getInstance().execute(GetPushNotificationDetailsRequest(
                        applicationContext, LanguageManager.getInstance().appLanguage, id))
                if (details != null && details.isHttpStatusOk && details.isApiStatusOK) {
                    UserSharedPreferences.get().removePendingPushNotificationId(id)
                    launch(UI) {
                        toast(details.message, isLong = true, appContext = true)
                        if (!details.url.isNullOrBlank()) {
                            followLink(Intent(Intent.ACTION_VIEW, Uri.parse(details.url)))
                        }
                    }
                }
            }
        }
        finish()
    }

    /** The manager does not report a plain link that routes to nothing: the start screen stays. */
    private fun followLink(link: Intent) {
        DeeplinkManager.get().handleDeeplink(link, this, Deeplinker.DeeplinkListener { routed ->
            // NO_ACTION marks a link that only selects a start page (through a sticky event).
            val intents = routed?.filter { it !== IntentRouter.NO_ACTION }.orEmpty()
            if (intents.isNotEmpty()) {
                startActivities(intents.toTypedArray())
            }
        })
    }
}
