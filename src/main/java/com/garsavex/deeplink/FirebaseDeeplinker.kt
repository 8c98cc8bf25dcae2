/*
 * Resolves a Firebase Dynamic Link from an incoming intent. On success with a link, it logs the
 * link, reports a non-blank utm_campaign value to analytics on the first startup, and routes an
 * intent parsed from the link through RouteIntentAsync via Asyncer. When there is no link, or the
 * lookup fails, the listener receives null.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.support.v7.app.AppCompatActivity

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.Asyncer

class FirebaseDeeplinker : Deeplinker {
    override fun initialize(context: Context) {}

    override fun handleDeeplink(intent: Intent, activity: AppCompatActivity?,
                                listener: Deeplinker.DeeplinkListener?) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener {
                    // A null result and a result without a link both count as no dynamic link.
                    if (it?.link == null) {
                        TwLog.i(javaClass, "No dynamic link associated with intent: $intent")
                        listener?.onProcessed(null)
                    } else {
                        TwLog.i(javaClass, "Received deeplink: ${it.link}")
                        val preferences = UserSharedPreferences.get()

                        // Log deeplink install app if is first startup
                        if (preferences.isFirstStartup) {
                            // Inside this let, it is the campaign string and shadows the dynamic
                            // link data.
                            it.link.getQueryParameter("utm_campaign")?.let {
                                if (!it.isBlank()) AnalyticsManager.getInstance().logDeeplinkAppInstalled(it)
                            }
                        }

                        // The listener is handed on to RouteIntentAsync rather than called here,
                        // so success with a link never calls it directly.
                        Asyncer.doAsync(RouteIntentAsync(UriPathIntentRouter(),
                                Intent.parseUri(it.link.toString(), 0), activity,
                                listener))
                    }
                }
                .addOnFailureListener {
                    listener?.onProcessed(null)
                    TwLog.e(javaClass, "Error trying to obtain dynamic link for intent: $intent")
                }
    }
}
