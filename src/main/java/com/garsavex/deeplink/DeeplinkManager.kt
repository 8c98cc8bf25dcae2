package com.garsavex.deeplink

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity

/**
 * Hands incoming links to the deep-link handlers: a Firebase dynamic link is resolved first; an
 * intent without one goes to the plain URI-path handler. Results are delivered on the main thread.
 */
class DeeplinkManager private constructor() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val firebaseDeeplinker: Deeplinker = FirebaseDeeplinker()
    private val defaultDeeplinker: Deeplinker = DefaultDeeplinker()
    private var initialized = false

    fun initialize(context: Context) {
        val applicationContext = context.applicationContext
        firebaseDeeplinker.initialize(applicationContext)
        defaultDeeplinker.initialize(applicationContext)
        initialized = true
    }

    /**
     * Resolves the link of [intent]. [listener] hears the intents to start (in order; they may
     * include [IntentRouter.NO_ACTION], which is not to be started), or null when the intent holds
     * no link or it could not be resolved. A plain link that routes to nothing is not reported.
     */
    fun handleDeeplink(intent: Intent, activity: AppCompatActivity, listener: Deeplinker.DeeplinkListener) {
        check(initialized) { "DeeplinkManager.initialize() must be called first" }
        val onMain = Deeplinker.DeeplinkListener { intents -> mainHandler.post { listener.onProcessed(intents) } }
        firebaseDeeplinker.handleDeeplink(intent, activity, Deeplinker.DeeplinkListener { intents ->
            when {
                intents != null -> onMain.onProcessed(intents)
                intent.data != null -> defaultDeeplinker.handleDeeplink(intent, activity, onMain)
                else -> onMain.onProcessed(null)
            }
        })
    }

    companion object {
        private val instance by lazy { DeeplinkManager() }

        @JvmStatic
        fun get(): DeeplinkManager = instance
    }
}
