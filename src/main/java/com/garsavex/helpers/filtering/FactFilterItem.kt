package com.garsavex.helpers.filtering

/**
 * A row of the filter screen that edits a fact filter.
 */
abstract class FactFilterItem {
    abstract val factType: Int
}
