package com.garsavex.helpers.filtering

/**
 * A filter condition on a fact of a place (e.g. a text value or a price range).
 */
abstract class FactFilterOption : PlaceFilterOption {
    abstract val factType: Int
}
