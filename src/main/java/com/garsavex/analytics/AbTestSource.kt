package com.garsavex.analytics

/**
 * Where the variants of the A/B tests come from. [initialize] hands over every known test with
 * its default variant; [getVariant] answers the variant assigned to a test, or null when the
 * source has none. A disabled source must not take up new assignments.
 */
interface AbTestSource {
    var enabled: Boolean

    fun initialize(defaultVariants: Map<String, String>)

    fun getVariant(testName: String): String?
}
