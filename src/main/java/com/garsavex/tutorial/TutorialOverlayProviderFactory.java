package com.garsavex.tutorial;

import com.garsavex.tutorial.materialshowcaseview.MaterialShowcaseViewTutorialOverlayProvider;

/**
 * Creates the app's tutorial overlay provider.
 */
public final class TutorialOverlayProviderFactory {

    private TutorialOverlayProviderFactory() {
    }

    /** Showcase overlays, counted in the user preferences. */
    public static TutorialOverlayProvider newDefaultProvider() {
        return new MaterialShowcaseViewTutorialOverlayProvider(new UserSharedPreferencesTutorialDisplayCountTracker());
    }
}
