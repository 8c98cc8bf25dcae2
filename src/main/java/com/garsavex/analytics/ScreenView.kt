package com.garsavex.analytics

/**
 * A screen as reported to analytics: only its name.
 */
interface ScreenView {
    val screenName: String
}
