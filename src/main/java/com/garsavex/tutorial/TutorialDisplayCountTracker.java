package com.garsavex.tutorial;

/**
 * Counts how often tutorials were shown and decides whether one may be shown again.
 */
public interface TutorialDisplayCountTracker {
    boolean shouldDisplay(Tutorial tutorial);

    boolean wasDisplayed(Tutorial tutorial);

    void incrementDisplayCount(Tutorial tutorial);

    void resetDisplayCount(Tutorial tutorial);
}
