package com.garsavex.helpers.filtering;

/**
 * Replaces the stored sort order of child chapters; NONE keeps it.
 */
public enum SortCriterionOverride {
    NONE,
    NAME,
    VOTES
}
