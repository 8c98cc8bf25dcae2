package com.garsavex.tutorial.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.garsavex.helpers.TwLog;
import com.garsavex.tutorial.NullTutorialOverlay;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialDisplayCountTracker;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialShownTrackingOverlayListener;

import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.Target;
import uk.co.deanwild.materialshowcaseview.ViewTarget;

/**
 * A {@link TutorialOverlayProvider} that uses the MaterialShowcaseView library to provide cool
 * reveal and hide animations for the overlay.
 * <p>
 * The only thing this class does is
 * <ol>
 * <li>call {@link MaterialShowcaseView.Builder#build()} with values from the parameters</li>
 * <li>
 *     call {@link MaterialShowcaseView.Builder#setListener(IShowcaseListener)} with a new
 *     {@link MaterialShowcaseViewListenerWrapper} wrapping the provided listener
 * </li>
 * <li>call {@link MaterialShowcaseView#setTarget(Target)} with the provided view</li>
 * <li>call {@link MaterialShowcaseView#show(Activity)} in the activity provided</li>
 * </ol>
 * It then returns a {@link MaterialShowcaseViewTutorialOverlay}
 * that wraps the built {@link MaterialShowcaseView}.
 */
public final class MaterialShowcaseViewTutorialOverlayProvider implements TutorialOverlayProvider{

    /**
     * Mask alpha out of 255, so the overlay stays mostly opaque. For example, primary colour
     * 0xFF3F51B5 becomes mask 0xF03F51B5, keeping its red, green and blue and replacing only the
     * alpha.
     */
    private static final int MATERIAL_BACKGROUND_ALPHA = 240;


    private TutorialDisplayCountTracker mTutorialDisplayCountTracker;

    /**
     * Creates a provider that uses the specified {@link TutorialDisplayCountTracker} to manage
     * overlay display counts.
     * <p>
     * The MaterialShowcaseView provider triggers a call to
     * {@link TutorialDisplayCountTracker#incrementDisplayCount(Tutorial)} with the tutorial
     * as parameter when the MaterialShowcaseView is shown, and the tutorial was not already
     * displayed the maximum number of times (see {@link Tutorial#getMaxDisplaysAllowed()}).
     *
     * @param tutorialDisplayCountTracker The TutorialDisplayCountTracker to use.
     */
    public MaterialShowcaseViewTutorialOverlayProvider(TutorialDisplayCountTracker tutorialDisplayCountTracker) {
        // Every show consults this tracker before building a view and increments it once the view
        // is shown, so it cannot be absent.
        if(tutorialDisplayCountTracker == null)
            throw new IllegalArgumentException("Dismissal tracker must not be null!");

        mTutorialDisplayCountTracker = tutorialDisplayCountTracker;
    }

    /**
     * Shows a tutorial dialog overlay that focuses on the given view and returns a
     * {@link TutorialOverlay} instance. A {@link MaterialShowcaseViewTutorialOverlayProvider}
     * returns a {@link MaterialShowcaseViewTutorialOverlay} wrapping the underlying
     * {@link MaterialShowcaseView}.
     *
     * @param tutorial             The tutorial to show in the tutorial overlay.
     * @param focusView            The underlying view to focus when possible.
     * @param activity             The current activity to show the overlay for.
     * @param materialPrimaryColor The accent color for the Lollipop buttons
     * @param titleTextColor       The color of the title
     * @param dismissTextColor     The color of the dismiss text
     * @param listener             An optional listener notified when the overlay is shown or dismissed.
     * @return A {@link TutorialOverlay} instance that wraps the underlying overlay implementation
     */
    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View focusView, Activity activity, int materialPrimaryColor, int titleTextColor, int dismissTextColor, TutorialOverlayListener listener) {
        // A radius of 0 keeps the library's automatic radius, because only a positive radius
        // overrides it below.
        return showTutorialOverlay(tutorial, focusView, activity, materialPrimaryColor, titleTextColor, dismissTextColor, 0, listener);

    }

    /**
     * Shows a tutorial dialog overlay that focuses on the given view and returns a
     * {@link TutorialOverlay} instance. A {@link MaterialShowcaseViewTutorialOverlayProvider}
     * returns a {@link MaterialShowcaseViewTutorialOverlay} wrapping the underlying
     * {@link MaterialShowcaseView}.
     *
     * @param tutorial             The tutorial to show in the tutorial overlay.
     * @param focusView            The underlying view to focus when possible.
     * @param activity             The current activity to show the overlay for.
     * @param materialPrimaryColor The accent color for the Lollipop buttons
     * @param titleTextColor       The color of the title
     * @param dismissTextColor     The color of the dismiss text
     * @param listener             An optional listener notified when the overlay is shown or dismissed.
     * @param circleRadius         The radius of the focus circle.
     * @return A {@link TutorialOverlay} instance that wraps the underlying overlay implementation
     */
    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial, View focusView, Activity activity, int materialPrimaryColor, int titleTextColor, int dismissTextColor, int circleRadius, TutorialOverlayListener listener) {

        // The view is wrapped as a library target, so all overloads share the target-based
        // implementation.
        Target target = new ViewTarget(focusView);
        return showTutorialOverlay(tutorial, target, activity, materialPrimaryColor, titleTextColor, dismissTextColor, circleRadius, listener);

    }

    /**
     * Shows a tutorial dialog overlay that focuses on the given target and returns a
     * {@link TutorialOverlay} instance. A {@link MaterialShowcaseViewTutorialOverlayProvider}
     * returns a {@link MaterialShowcaseViewTutorialOverlay} wrapping the underlying
     * {@link MaterialShowcaseView}.
     *
     * @param tutorial             The tutorial to show in the tutorial overlay.
     * @param focusTarget          The underlying target that you would like to focus on.
     * @param activity             The current activity to show the overlay for.
     * @param materialPrimaryColor The accent color for the Lollipop buttons
     * @param titleTextColor       The color of the title
     * @param dismissTextColor     The color of the dismiss text
     * @param circleRadius         The radius of the focus circle.
     * @param listener             An optional listener notified when the overlay is shown or dismissed.
     * @return A {@link TutorialOverlay} instance that wraps the underlying overlay implementation
     */
    @Override
    public TutorialOverlay showTutorialOverlay(Tutorial tutorial, Target focusTarget, Activity activity, int materialPrimaryColor, int titleTextColor, int dismissTextColor, int circleRadius, TutorialOverlayListener listener) {

        // Invalid input returns a NullTutorialOverlay rather than null, so every path of this
        // method returns a usable overlay.
        if(focusTarget == null) {
            TwLog.w(getClass(), "Could not show tutorial overlay for null target view!");
            return new NullTutorialOverlay();
        }

        if(activity == null){
            TwLog.w(getClass(), "Could not show tutorial overlay for null activity!");
            return new NullTutorialOverlay();
        }

        // This check runs before any view is built, so an exhausted tutorial costs nothing. The
        // count itself is only raised later, when the library reports the view shown through the
        // tracking listener.
        if(!mTutorialDisplayCountTracker.shouldDisplay(tutorial)) {
            TwLog.i(getClass(), "The tutorial " + tutorial +
                    " was already displayed the maximum allowed number of times. Use the" +
                    " TutorialDisplayCountTracker returned from getTutorialDisplayCountTracker" +
                    " if you would like to reset the display count.");
            return new NullTutorialOverlay();
        }

        //Use the primary colour with a fixed, mostly opaque alpha as the mask colour
        int materialBackgroundColour = Color.argb(MATERIAL_BACKGROUND_ALPHA,
                Color.red(materialPrimaryColor), Color.green(materialPrimaryColor),
                Color.blue(materialPrimaryColor));

        // The activity's locale is used so that upper-casing the dismiss label follows the UI
        // language rather than the default locale.
        Locale locale = activity.getResources().getConfiguration().locale;

        //Get the tutorial overlay content
        String tutorialText = null;
        // A resource id of 0 means the tutorial has no message, and the builder then receives null
        // text.
        if(tutorial.getMessageResId() != 0)
            tutorialText = activity.getString(tutorial.getMessageResId());

        String dismissButtonText = null;
        // The dismiss label is shown in upper case. An id of 0 again leaves it null.
        if(tutorial.getDismissButtonLabelResId() != 0)
            dismissButtonText = activity.getString(tutorial.getDismissButtonLabelResId()).toUpperCase(locale);

        //Build the showcase view
        MaterialShowcaseView.Builder showcaseBuilder = new MaterialShowcaseView.Builder(activity)
                .setContentText(tutorialText)
                .setDismissText(dismissButtonText)
                .setMaskColour(materialBackgroundColour)

                .setContentTextColor(titleTextColor) // colour of your introduction text
                .setDismissTextColor(dismissTextColor) // colour of dismiss text

                .setDismissOnTouch(tutorial.isDismissOnTapAnywhere()) //should we dismiss if the user touches anywhere?
                .setListener(new MaterialShowcaseViewListenerWrapper(tutorial,
                        new TutorialShownTrackingOverlayListener(listener, tutorial, mTutorialDisplayCountTracker))); //wrap their listener


        // Only a positive radius switches off the automatic radius. With zero or a negative value
        // the library sizes the circle itself.
        if(circleRadius > 0){
            showcaseBuilder.setUseAutoRadius(false);
            showcaseBuilder.setRadius(circleRadius);
        }

        // The builder already carries the tracking listener that wraps the caller's listener.
        // Because of that, display counting depends on the library firing its shown callback, not
        // on this method.
        MaterialShowcaseView showcaseView = showcaseBuilder
                .build();

        //Set the focus target
        showcaseView.setTarget(focusTarget);
        // The target is set on the built view before show(activity) is called.
        showcaseView.show(activity);

        //Wrap the MaterialShowcaseView
        return new MaterialShowcaseViewTutorialOverlay(showcaseView);
    }

    /**
     * Gets the {@link TutorialDisplayCountTracker} used by this {@link TutorialOverlayProvider}.
     * <p>
     * Providers choose the {@link TutorialDisplayCountTracker} to use when they are created.
     * Tutorial objects contain a maximum displays allowed value set by
     * {@link Tutorial#getMaxDisplaysAllowed()}. Every implementation should ensure that if the
     * display count reaches this maximum, the tutorial will not be shown this many times until
     * the display count is reset using {@link TutorialDisplayCountTracker#resetDisplayCount(Tutorial)}.
     * <p>
     * The built-in implementations of {@link com.garsavex.tutorial.TutorialOverlayProvider}
     * will keep the display count associated with the provider that created the overlay.
     * This means if two {@link TutorialDisplayCountTracker}s are used to display overlays on
     * different panels of the same {@link com.garsavex.tutorial.TutorialFlowManager},
     * the display counts will be independent of each other. This approach was chosen because there
     * is no way to determine from a {@link TutorialOverlayProvider} which
     * {@link com.garsavex.tutorial.TutorialPanel} the overlay will be shown over.
     * <p>
     * <strong>Important:</strong> If two {@link TutorialDisplayCountTracker}s are used to track
     * overlay displays, no guarantees are made about which displays are counted when the manager
     * shows an overlay for a panel. Only the count from the TutorialDisplayCountTracker which
     * returns {@code true} from a call to
     * {@link TutorialDisplayCountTracker#shouldDisplay(Tutorial)} on the first try to
     * show the tutorial will be used. This may not be the TutorialDisplayCountTracker associated
     * with the panel you wish to show.
     *
     * @return The {@link TutorialDisplayCountTracker} instance used by this {@link TutorialOverlayProvider}.
     */
    @Override
    public TutorialDisplayCountTracker getTutorialDisplayCountTracker() {
        // This is the same instance used for shouldDisplay and incrementDisplayCount, so resetting
        // a count through it affects this provider's overlays.
        return mTutorialDisplayCountTracker;
    }
}
