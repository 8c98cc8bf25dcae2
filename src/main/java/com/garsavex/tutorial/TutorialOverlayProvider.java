package com.garsavex.tutorial;

import android.app.Activity;
import android.view.View;

import uk.co.deanwild.materialshowcaseview.Target;

/**
 * Builds and shows tutorial overlays over a view or target, if the tutorial may still be shown.
 */
public interface TutorialOverlayProvider {

    TutorialOverlay showTutorialOverlay(Tutorial tutorial, View focusView, Activity activity, int materialPrimaryColor, int titleTextColor, int dismissTextColor, TutorialOverlayListener listener);

    TutorialOverlay showTutorialOverlay(Tutorial tutorial, View focusView, Activity activity, int materialPrimaryColor, int titleTextColor, int dismissTextColor, int circleRadius, TutorialOverlayListener listener);

    TutorialOverlay showTutorialOverlay(Tutorial tutorial, Target focusTarget, Activity activity, int materialPrimaryColor, int titleTextColor, int dismissTextColor, int circleRadius, TutorialOverlayListener listener);

    TutorialDisplayCountTracker getTutorialDisplayCountTracker();
}
