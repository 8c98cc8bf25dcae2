/*
 * Routes an intent to a list of target intents inside a coroutine launched on ioContext, and
 * passes the result to the listener only when it is non-empty. initialize does nothing.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.garsavex.helpers.coroutines.ioContext

import kotlinx.coroutines.experimental.launch

class DefaultDeeplinker : Deeplinker {
    override fun handleDeeplink(intent: Intent?, activity: AppCompatActivity?, listener: Deeplinker.DeeplinkListener?) {
        launch(ioContext) {
            val routed =
                    if(activity != null && intent != null) {
                        UriPathIntentRouter().routeIntent(intent, activity)
                    } else {
                        // A missing activity or intent yields an empty list, so the listener is
                        // never called in that case.
                        emptyList<Intent>()
                    }

            if(routed.isNotEmpty()) {
                listener?.onProcessed(routed)
            }
        }
    }

    override fun initialize(context: Context?) {
    }
}
