package com.garsavex.ads;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.view.RecyclerViewPositionHelper;

/**
 * This presenter extends the {@link com.garsavex.ads.ViewGroupLayoutAdPresenter} with a cache for
 * the {@link com.garsavex.view.RecyclerViewPositionHelper}.
 */
public class RecyclerViewAdPresenter extends ViewGroupLayoutAdPresenter<RecyclerView> {

    /**
     * Created once per presenter from the RecyclerView that is also passed to the parent, and kept
     * for the presenter's whole lifetime.
     */
    private RecyclerViewPositionHelper mRecyclerViewPositionHelper;

    /**
     * @param activity          The parent activity of this presenter. If this presenter belongs to a
     *                          fragment, use the fragment's parent activity.
     * @param guide             The guide to whose pages to display the ads. Needed for ad
     *                          configurations and URLs.
     * @param chapter           The {@link ServerSideChapter} in which the ads are to be displayed.
     * @param bannerAdContainer The layout container to which to add the ad view, cropped off it's
     *                          top/bottom if the ad ratio does not match the layout's ratio.
     * @param scrollView        The {@link RecyclerView} with which the ad view is displayed.
     * @param animate           {@code true} if bottom banners should be animated (sliding downwards
     *                          and upwards when loaded/unloaded), {@code false} otherwise.
     * @param autoStart         {@code true} if the ad rotation should be started automatically,
     *                          {@code false} if the presenter consumer
     *                          should start the ad rotation manually. Either way, {@link
     *                          #stopAdRotation()} still needs to be called if {@code autoStart} is
     *                          {@code true}.
     * @param rotationInterval  The interval length in milliseconds between the end of the hide
     *                          animation and the beginning of the hide animation, i.e. the time the
     *                          ad is displayed in the {@code bannerAdContainer}.
     */
    public RecyclerViewAdPresenter(Activity activity, Guide guide, ServerSideChapter chapter,
                                   ViewGroup bannerAdContainer, RecyclerView scrollView,
                                   boolean animate, boolean autoStart, long rotationInterval) {
        // The parent owns the chapter, the scroll view and the whole ad rotation. Only the
        // position helper is added afterwards, once the parent has been constructed.
        super(activity, guide, chapter, bannerAdContainer, scrollView, animate, autoStart, rotationInterval);
        mRecyclerViewPositionHelper = RecyclerViewPositionHelper.createHelper(scrollView);
    }

}
