package com.garsavex.tutorial;

/**
 * A further limit on how often a tutorial is shown, counted under its own key (e.g. per guide).
 */
public interface TutorialDisplayCondition {

    /** The key (starting with the tutorial id) under which this condition's displays are counted. */
    String getDisplayCountKey(Tutorial tutorial);

    /** How often the tutorial may be shown under this condition. */
    int getMaxDisplayCount();
}
