package com.garsavex.helpers.filtering

import java.io.Serializable

/**
 * One filter condition of [PlaceFilterOptions].
 */
interface PlaceFilterOption : Serializable
