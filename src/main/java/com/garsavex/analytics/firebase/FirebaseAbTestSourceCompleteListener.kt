/*
 * Handles the end of a Firebase Remote Config fetch. When the source is enabled and the fetch
 * succeeded, it logs the total time and activates the fetched values. When the fetch failed, it
 * logs the task's exception.
 */
package com.garsavex.analytics.firebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garsavex.helpers.TimedLogger
import com.garsavex.helpers.TwLog

internal class FirebaseAbTestSourceCompleteListener<TResult>(
        private val config: FirebaseRemoteConfig,
        private val logger: TimedLogger,
        private val source: FirebaseAbTestSource
) : OnCompleteListener<Void> {

    override fun onComplete(task: Task<Void>) {
        // This check comes first, so a disabled source never activates data, even after a
        // successful fetch.
        if (!source.enabled) {
            TwLog.i(config::class.java, "Firebase remote config disabled, not activating fetched data.")
        } else if (task.isSuccessful) {
            logger.total("Completed fetch of Firebase Remote Config!")
            config.activateFetched()
        } else {
            val exception = task.exception
            // The task's exception is nullable, so an IllegalStateException stands in when it is
            // absent and the logger still gets a Throwable.
            logger.message("Failed to fetch Firebase Remote Config!", exception ?: IllegalStateException("Unknown Firebase error."))
        }
    }

}
