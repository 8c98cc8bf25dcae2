package com.garsavex.analytics

/**
 * The fixed screens of the app with the names reported for them.
 */
enum class StaticScreenView(override val screenName: String) : ScreenView {
    GUIDE_START("Guide Start"),
    GUIDE_PURCHASE("Guide Purchase"),
    GUIDE_UPGRADE("Guide Upgrade"),
    PACKAGE_PURCHASE("Package Purchase"),
    MAP("Map"),
    SELECT_FROM_MAP("Select From Map"),
    PIN_DETAIL("Pin Detail"),
    DAY_OVERVIEW("Day Overview"),
    PRIVACY_SETTINGS("Privacy Settings")
}
