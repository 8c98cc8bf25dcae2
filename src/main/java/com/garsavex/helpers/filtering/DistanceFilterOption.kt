package com.garsavex.helpers.filtering

/**
 * Limits places to a distance from the reference location, as a fraction (0..1) of the largest
 * range; 1 means no limit.
 */
data class DistanceFilterOption(@JvmField val fractionOfMax: Double) : PlaceFilterOption {

    /**
     * The range in meters: the fraction of 20 km, or of 12 miles when not metric.
     */
    fun getRangeMeters(metric: Boolean): Int {
        val max = if (metric) MAX_RANGE_METERS_METRIC else MAX_RANGE_METERS_IMPERIAL
        return Math.round(max * Math.max(0.0, Math.min(1.0, fractionOfMax))).toInt()
    }

    companion object {
        const val MAX_RANGE_METERS_METRIC = 20_000.0
        const val MAX_RANGE_METERS_IMPERIAL = 12 * 1_609.344
    }
}
