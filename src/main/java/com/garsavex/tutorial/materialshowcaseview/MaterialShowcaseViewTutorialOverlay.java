package com.garsavex.tutorial.materialshowcaseview;

import android.app.Activity;

import com.garsavex.helpers.TwLog;
import com.garsavex.tutorial.TutorialOverlay;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * The Tutorial overlay that uses the MaterialShowcaseView library to provide cool reveal and
 * hide animations for the overlay.
 * <p>
 * The only thing this class does is call {@link MaterialShowcaseView#show(Activity)},
 * {@link MaterialShowcaseView#hide()}, {@link MaterialShowcaseView#isShown()},
 * and {@link MaterialShowcaseView#removeFromWindow()} in their respective methods of the
 * {@link TutorialOverlay} interface.
 */
public final class MaterialShowcaseViewTutorialOverlay implements TutorialOverlay{

    /**
     * Set to null by destroy(). Every method treats null as the destroyed state, logs, and returns
     * false.
     */
    private MaterialShowcaseView mShowcaseView;

    /**
     * Creates a new overlay wrapper for the specified {@link MaterialShowcaseView}.
     *
     * @param showcaseView The MaterialShowcaseView to wrap.
     */
    public MaterialShowcaseViewTutorialOverlay(MaterialShowcaseView showcaseView) {
        mShowcaseView = showcaseView;
    }

    @Override
    public boolean show(Activity activity) {
        if(mShowcaseView == null){
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }

        // Showing an overlay that is already visible is refused and reports false instead of
        // showing it again.
        if (mShowcaseView.isShown()) {
            TwLog.w(getClass(), "Already shown!");
            return false;
        }

        mShowcaseView.show(activity);
        return true;
    }

    @Override
    public boolean dismiss() {
        if(mShowcaseView == null){
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }

        // The hide animation only runs for a visible overlay; otherwise this returns false.
        if (!mShowcaseView.isShown()) {
            TwLog.w(getClass(), "Already hidden!");
            return false;
        }

        mShowcaseView.hide();
        return true;
    }

    @Override
    public boolean isShowing() {
        if(mShowcaseView == null) {
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }

        return mShowcaseView.isShown();
    }

    @Override
    public boolean destroy() {
        if(mShowcaseView == null){
            TwLog.w(getClass(), "Already destroyed!");
            return false;
        }

        mShowcaseView.removeFromWindow();
        // Dropping the reference makes destroy one-shot, and it also makes show, dismiss and
        // isShowing return false from then on.
        mShowcaseView = null;
        return true;
    }

}
