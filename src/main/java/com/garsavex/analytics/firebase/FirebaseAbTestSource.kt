package com.garsavex.analytics.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.garsavex.analytics.AbTestSource
import com.garsavex.helpers.TimedLogger

/**
 * A/B test variants from Firebase Remote Config. The defaults are handed to Remote Config, a fetch
 * is started, and fetched values are only activated while the source is enabled (consent given).
 */
class FirebaseAbTestSource(consent: Boolean) : AbTestSource {

    override var enabled: Boolean = consent

    private val config: FirebaseRemoteConfig by lazy { FirebaseRemoteConfig.getInstance() }

    override fun initialize(defaultVariants: Map<String, String>) {
        config.setDefaults(HashMap<String, Any>(defaultVariants))
        val logger = TimedLogger(javaClass)
        config.fetch(CACHE_EXPIRATION_SECONDS)
                .addOnCompleteListener(FirebaseAbTestSourceCompleteListener<Void>(config, logger, this))
    }

    override fun getVariant(testName: String): String? = config.getString(testName).takeIf { it.isNotEmpty() }

    companion object {
        private const val CACHE_EXPIRATION_SECONDS = 12 * 60 * 60L
    }
}
