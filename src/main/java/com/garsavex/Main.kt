package com.garsavex

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.garsavex.activities.MainActivity
import com.garsavex.deeplink.DeeplinkManager
import com.garsavex.deeplink.Deeplinker
import com.garsavex.deeplink.IntentRouter

/**
 * The launcher: opens the start screen and hands a link (the intent's data: a dynamic link or a
 * plain one) to the [DeeplinkManager]; what the link routes to is started above the start screen
 * when the manager reports it. It then finishes.
 */
class Main : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start-up ends here: from now on, coming to the foreground extends the session and syncs.
        (application as AppState).setStartupComplete(true)

        startActivity(Intent(this, MainActivity::class.java))

        // The manager does not report a plain link that routes to nothing: the start screen stays.
        if (intent?.data != null) {
            DeeplinkManager.get().handleDeeplink(intent, this, Deeplinker.DeeplinkListener { routed ->
                // NO_ACTION marks a link that only selects a start page (through a sticky event).
                val intents = routed?.filter { it !== IntentRouter.NO_ACTION }.orEmpty()
                if (intents.isNotEmpty()) {
                    startActivities(intents.toTypedArray())
                }
            })
        }
        finish()
    }
}
