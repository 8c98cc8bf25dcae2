package com.garsavex.tutorial.materialshowcaseview;

import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlayListener;

import uk.co.deanwild.materialshowcaseview.IShowcaseListener;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Passes the showcase view's shown and dismissed calls on as the tutorial's.
 */
public final class MaterialShowcaseViewListenerWrapper implements IShowcaseListener {

    private final Tutorial mTutorial;
    private final TutorialOverlayListener mListener;

    public MaterialShowcaseViewListenerWrapper(Tutorial tutorial, TutorialOverlayListener listener) {
        mTutorial = tutorial;
        mListener = listener;
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView showcaseView) {
        if (mListener != null) {
            mListener.onShown(mTutorial);
        }
    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView showcaseView) {
        if (mListener != null) {
            mListener.onDismissed(mTutorial);
        }
    }
}
