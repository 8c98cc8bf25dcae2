/*
 * Exposes a name given at construction as a ScreenView; as a data class, two instances with the
 * same name are equal.
 */
package com.garsavex.analytics

data class DynamicScreenView(private val mScreenName: String) : ScreenView {

    override val screenName: String
        get() = mScreenName

}
