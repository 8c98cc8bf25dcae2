package com.garsavex.activities.privacy

/**
 * A row of the privacy settings: a [consent] with its title and the texts for granting and
 * revoking it; a row that is not [enabled] cannot be changed now (a user consent while offline).
 */
data class PrivacyConsentItem(val consent: PrivacyConsent,
                              val title: String,
                              val grantDescription: String,
                              val revokeDescription: String,
                              val enabled: Boolean)
