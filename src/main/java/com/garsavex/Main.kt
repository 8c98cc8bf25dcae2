package com.garsavex

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.garsavex.activities.MainActivity
import com.garsavex.deeplink.IntentRouter
import com.garsavex.deeplink.UriPathIntentRouter
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.coroutines.ioContext
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * The launcher: hands a deep link (the intent's data) to the deep-link router and starts what it
 * routes to above the start screen; without a link, or when nothing is routed, it opens the start
 * screen. It then finishes.
 */
class Main : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Start-up ends here: from now on, coming to the foreground extends the session and syncs.
        (application as AppState).setStartupComplete(true)

        val startIntent = Intent(this, MainActivity::class.java)

        if (intent?.data == null) {
            startActivity(startIntent)
            finish()
            return
        }

        val linkIntent = intent
        launch(UI) {
            val routed = try {
                withContext(ioContext) { UriPathIntentRouter().routeIntent(linkIntent, this@Main) }
            } catch (e: Exception) {
                TwLog.e(Main::class.java, "Could not route deep link ${linkIntent.dataString}", e)
                emptyList<Intent>()
            }

            // NO_ACTION marks a link that only selects a start page (through a sticky event).
            val intents = listOf(startIntent) + routed.filter { it !== IntentRouter.NO_ACTION }
            startActivities(intents.toTypedArray())
            finish()
        }
    }
}
