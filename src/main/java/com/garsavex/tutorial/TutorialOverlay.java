package com.garsavex.tutorial;

import android.app.Activity;

/**
 * A tutorial overlay on screen. The methods return whether they did anything.
 */
public interface TutorialOverlay {
    boolean show(Activity activity);

    boolean dismiss();

    boolean isShowing();

    boolean destroy();
}
