package com.garsavex.tutorial;

/**
 * A {@link TutorialOverlayListener} wrapper that will increment the display count for a
 * given {@link Tutorial} in a {@link TutorialDisplayCountTracker}.
 * <p>
 * You should use this if you provide your own listener implementation.
 * <p>
 * If a listener is provided when calling for instance
 * {@link com.garsavex.tutorial.TutorialOverlayProvider#showTutorialOverlay(Tutorial, View, Activity, int, int, int, TutorialOverlayListener)},
 * the listener is wrapped in a
 * {@link TutorialShownTrackingOverlayListener}, using the {@link TutorialDisplayCountTracker} returned
 * from {@link TutorialOverlayProvider#getTutorialDisplayCountTracker()}.
 */
public final class TutorialShownTrackingOverlayListener implements TutorialOverlayListener{

    private TutorialOverlayListener mWrappedListener;
    private Tutorial mTutorial;
    private TutorialDisplayCountTracker mOverlayShownTracker;

    public TutorialShownTrackingOverlayListener(
            TutorialOverlayListener wrappedListener,
            Tutorial tutorial,
            TutorialDisplayCountTracker overlayShownTracker){
        // The tutorial and tracker are required, but the wrapped listener may be null, in which
        // case only the display count is kept.
        if(tutorial == null) throw new IllegalArgumentException("Tutorial must not be null!");
        if(overlayShownTracker == null) throw new IllegalArgumentException(
                "TutorialDisplayCountTracker must not be null!");

        mWrappedListener = wrappedListener;
        mTutorial = tutorial;
        mOverlayShownTracker = overlayShownTracker;
    }

    @Override
    public void onShown(Tutorial tutorial) {
        // The count is raised before the wrapped listener runs. It uses the tutorial stored here
        // rather than the argument, so both always see the tutorial given at construction.
        mOverlayShownTracker.incrementDisplayCount(mTutorial);

        if(mWrappedListener != null)
            mWrappedListener.onShown(mTutorial);

    }

    @Override
    public void onDismissed(Tutorial tutorial) {
        // Dismissal is only forwarded and never changes the count.
        if(mWrappedListener != null) mWrappedListener.onDismissed(mTutorial);
    }


}
