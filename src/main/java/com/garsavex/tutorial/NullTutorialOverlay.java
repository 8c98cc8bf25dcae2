package com.garsavex.tutorial;

import android.app.Activity;

/**
 * The overlay given when a tutorial is not to be shown: it does nothing.
 */
public final class NullTutorialOverlay implements TutorialOverlay {

    public NullTutorialOverlay() {
    }

    @Override
    public boolean show(Activity activity) {
        return false;
    }

    @Override
    public boolean dismiss() {
        return false;
    }

    @Override
    public boolean isShowing() {
        return false;
    }

    @Override
    public boolean destroy() {
        return false;
    }
}
