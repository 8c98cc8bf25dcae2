package com.garsavex.activities.privacy

/**
 * A row of the privacy settings that opens [url].
 */
data class PrivacyLinkItem(val title: String, val url: String)
