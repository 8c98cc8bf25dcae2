package com.garsavex.tutorial;

/**
 * Told when a tutorial overlay was shown and dismissed.
 */
public interface TutorialOverlayListener {
    void onShown(Tutorial tutorial);

    void onDismissed(Tutorial tutorial);
}
