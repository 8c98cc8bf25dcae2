package com.garsavex.activities.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.ChapterActivity;
import com.garsavex.activities.phrasebook.PhrasebookActivity;
import com.garsavex.activities.tickets.TicketGalleryActivity;
import com.garsavex.activities.tripplanner.SingleFragmentActivity;
import com.garsavex.activities.travelquiz.TravelQuizStartActivity;
import com.garsavex.activities.placedetail.poi.OpenPoiAsync;
import com.garsavex.adapters.BaseRecyclerViewAdapter;
import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.LocationDetailsLoadingHelper;
import com.garsavex.helpers.SafeMap;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.models.Fact;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscDisplayItemFactory;
import com.garsavex.sscdisplay.SscTourItem;
import com.garsavex.view.RecyclerViewScrollDetector;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * A grid of the child chapters of a guide chapter (server-side chapter, SSC). The chapters are
 * loaded from the guide database off the UI thread, turned into display items and shown with an
 * {@link SscGridAdapter}. Tapping a chapter opens it: a place opens its detail, a phrasebook the
 * phrasebook, a tour its page, any other chapter its own grid. Subclasses hook into loading
 * ({@link #onLoadChildChapters}, {@link #onPostProcessChildChapters},
 * {@link #onPostProcessDisplayItems}, {@link #onChildChaptersLoadingCompleted}).
 */
public abstract class SscFragment extends AbstractFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener,
        BaseRecyclerViewAdapter.OnItemPrimaryActionListener {
    public static final String KEY_GUIDE = "KEY_GUIDE";
    public static final String KEY_PARENT_CHAPTER = "KEY_PARENT_CHAPTER";
    public static final String KEY_SSC_PATH = "KEY_SSC_PATH";

    private static final int DEFAULT_SPAN_COUNT = 2;
    private static final long CHILD_CHAPTER_LIMIT = Long.MAX_VALUE;

    private Guide mGuide;
    private ServerSideChapter mParentChapter;
    private String mSscPath = "";

    private SscGridAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmptyMessage;
    private View mProgress;
    private int mSpanCount = DEFAULT_SPAN_COUNT;

    private List<ServerSideChapter> mChildChapters = new ArrayList<>();
    private List<SscDisplayItem> mGridDisplayItems;
    private boolean mChildChapterLoadingInProgress;

    private LocationDetailsLoadingHelper mLocationDetailsLoadingHelper;
    private LocationDetails mLocationDetails;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parseArguments(savedInstanceState);
        mAdapter = new SscGridAdapter(getActivity());
        mAdapter.setOnItemPrimaryActionListener(this);
        mAdapter.setGuideRestricted(isGuideRestricted());
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
    }

    /**
     * Reads the guide, the parent chapter (may be missing on the first pass) and the chapter path
     * from the saved state, else from the arguments.
     */
    protected void parseArguments(Bundle savedInstanceState) {
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args == null) {
            return;
        }
        if (args.getSerializable(KEY_GUIDE) != null) {
            mGuide = (Guide) args.getSerializable(KEY_GUIDE);
        }
        mParentChapter = (ServerSideChapter) args.getSerializable(KEY_PARENT_CHAPTER);
        String sscPath = args.getString(KEY_SSC_PATH);
        mSscPath = sscPath != null ? sscPath : "";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_GUIDE, mGuide);
        outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
        outState.putString(KEY_SSC_PATH, mSscPath);
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_ssc_grid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mRecyclerView = (RecyclerView) findViewById(R.id.ssc_recycler_view);
        mEmptyMessage = (TextView) findViewById(R.id.ssc_empty_message);
        mProgress = findViewById(R.id.ssc_progress);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), mSpanCount);
        layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(mSpanCount));
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerViewScrollDetector(this));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAdapter.setPrimaryColor(getPrimaryColor());
        loadGuideCover();

        if (mGridDisplayItems != null) {
            updateViews();
        } else if (!mChildChapterLoadingInProgress) {
            startChapterLoading(false);
        }
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mEmptyMessage = null;
        mProgress = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (mLocationDetailsLoadingHelper != null) {
            mLocationDetailsLoadingHelper.cancelLoading();
        }
        mAdapter.onDestroy();
        super.onDestroy();
    }

    //-- Data

    public Guide getGuide() {
        return mGuide;
    }

    public ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    public String getSscPath() {
        return mSscPath;
    }

    public void setSscPath(String sscPath) {
        mSscPath = sscPath != null ? sscPath : "";
    }

    public SscGridAdapter getAdapter() {
        return mAdapter;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public View getMainScrollableView() {
        return mRecyclerView;
    }

    public void setSpanCount(int spanCount) {
        mSpanCount = spanCount;
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
            layoutManager.setSpanCount(spanCount);
            layoutManager.setSpanSizeLookup(mAdapter.newSpanSizeLookup(spanCount));
        }
    }

    /** The loaded child chapters (after post-processing). */
    protected List<ServerSideChapter> getChildChapters() {
        return mChildChapters;
    }

    protected List<SscDisplayItem> getGridDisplayItems() {
        return mGridDisplayItems != null ? mGridDisplayItems : Collections.<SscDisplayItem>emptyList();
    }

    public boolean isChildChapterLoadingInProgress() {
        return mChildChapterLoadingInProgress;
    }

    //-- Loading

    /** Loads the child chapters of the parent chapter again and shows them. */
    public void startChapterLoading(final boolean reload) {
        if (mChildChapterLoadingInProgress) {
            return;
        }
        mChildChapterLoadingInProgress = true;
        showProgress(true);

        final ServerSideChapter parent = mParentChapter;
        final int color = getPrimaryColor();
        final List<ServerSideChapter> children = new ArrayList<>();
        final List<SscDisplayItem> displayItems = new ArrayList<>();

        Asyncer.doAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ServerSideChapter> loaded = onLoadChildChapters(reload, 0, CHILD_CHAPTER_LIMIT);
                    if (loaded != null) {
                        children.addAll(loaded);
                    }
                    onPostProcessChildChapters(parent, children);
                    displayItems.addAll(SscDisplayItemFactory.makeDisplayItems(parent, null, children, color,
                            new SafeMap<Integer, List<Fact>>()));
                } catch (Exception e) {
                    TwLog.e(SscFragment.this.getClass(), "Could not load the child chapters!", e);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                mChildChapterLoadingInProgress = false;
                if (!isAdded()) {
                    return;
                }
                mChildChapters = children;
                onPostProcessDisplayItems(displayItems);
                mGridDisplayItems = displayItems;
                if (!isViewDestroyed()) {
                    updateViews();
                }
                onChildChaptersLoadingCompleted(true);
            }
        }, false);
    }

    /**
     * Loads child chapters of the parent chapter; runs off the UI thread. The default reads them
     * from the guide database.
     */
    protected List<ServerSideChapter> onLoadChildChapters(boolean reload, long skip, long take) {
        if (mParentChapter == null) {
            return new ArrayList<>();
        }
        try {
            return new ArrayList<>(mParentChapter.getChildChapters(skip, take));
        } catch (SQLException e) {
            TwLog.e(getClass(), "Could not load the child chapters from the database!", e);
            return new ArrayList<>();
        }
    }

    /** Changes the loaded chapters (remove, add, reorder); runs off the UI thread. */
    protected void onPostProcessChildChapters(ServerSideChapter parent, List<ServerSideChapter> childChapters) {
    }

    /** Changes the display items before they are shown; runs on the UI thread. */
    protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
        for (SscDisplayItem item : displayItems) {
            item.setGuideRestricted(mAdapter.isGuideRestricted());
        }
    }

    /**
     * Called on the UI thread once the chapters are shown.
     *
     * @param fromCacheOnly true when the chapters came from the device only
     */
    protected void onChildChaptersLoadingCompleted(boolean fromCacheOnly) {
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /** Brings the contents of the cards up to date, e.g. after location details arrived. */
    protected void updateCardContents(List<SscDisplayItem> displayItems) {
        for (SscDisplayItem item : displayItems) {
            item.setPrimaryColor(getPrimaryColor());
        }
    }

    /** Shows the display items. */
    protected void updateViews() {
        if (isViewDestroyed()) {
            return;
        }
        mAdapter.setDataSource(getGridDisplayItems());
        mAdapter.notifyDataSetChanged();
        showProgress(mChildChapterLoadingInProgress);

        boolean empty = !mChildChapterLoadingInProgress && getGridDisplayItems().isEmpty();
        if (mEmptyMessage != null) {
            mEmptyMessage.setText(onGetEmptyMessage());
            mEmptyMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
        }
    }

    /** The text shown when there are no chapters. */
    protected String onGetEmptyMessage() {
        return getString(R.string.results_empty_default_message);
    }

    private void showProgress(boolean show) {
        if (mProgress != null) {
            mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    //-- Location details of the parent

    protected LocationDetails getLocationDetails() {
        return mLocationDetails;
    }

    protected boolean isLocationDetailsLoading() {
        return mLocationDetailsLoadingHelper != null && mLocationDetailsLoadingHelper.isRequestRunning();
    }

    /** Loads the location details of the parent chapter from the server; may run on any thread. */
    protected void loadLocationDetails() {
        if (mLocationDetailsLoadingHelper == null) {
            mLocationDetailsLoadingHelper = newLocationDetailsLoadingHelper();
        }
        if (mLocationDetailsLoadingHelper == null) {
            return;
        }
        mLocationDetailsLoadingHelper.startFetch(new LocationDetailsLoadingHelper.OnLocationDetailsLoadedListener() {
            @Override
            public void onLoaded(final LocationDetails details) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mLocationDetails = details;
                        onLocationDetailsLoaded(details);
                    }
                });
            }
        }, getLanguage());
    }

    protected void onLocationDetailsLoaded(LocationDetails details) {
    }

    protected LocationDetailsLoadingHelper newLocationDetailsLoadingHelper() {
        if (mParentChapter == null) {
            return null;
        }
        return new LocationDetailsLoadingHelper(getApplicationContext(), getNetworkManager(), mParentChapter.getLocationId(),
                getClass().getSimpleName(), null, null);
    }

    //-- Options of the subclasses

    protected void loadGuideCover() {
    }

    protected boolean showBestSellerTours() {
        return true;
    }

    protected boolean showMapAction() {
        return false;
    }

    protected boolean showPreviewInfoAdUpsellOnCreate() {
        return false;
    }

    /** Opens places in their limited detail (as in a picker). */
    protected boolean showLimitedPlaceDetail() {
        return false;
    }

    //-- Preview restriction

    private boolean isGuideRestricted() {
        PreviewRestrictionManager manager = PreviewRestrictionManager.getInstance();
        return mGuide != null && manager.isCurrentGuide(mGuide) && manager.isGuideRestricted();
    }

    //-- Events

    public void onEventMainThread(ItemPurchasedEvent itemPurchasedEvent) {
        mAdapter.setGuideRestricted(isGuideRestricted());
        startChapterLoading(true);
    }

    public void onEventMainThread(GuideRestrictedEvent event) {
        mAdapter.setGuideRestricted(isGuideRestricted());
        if (mGridDisplayItems != null) {
            onPostProcessDisplayItems(mGridDisplayItems);
            updateViews();
        }
    }

    //-- Scrolling and taps

    @Override
    public void onScroll(RecyclerView recyclerView, float deltaY, float totalY) {
        if (getActivity() instanceof AbstractFragmentActivity && shouldAutoHideNavigationBar()) {
            ((AbstractFragmentActivity) getActivity()).onMainScrollableViewScrolled(deltaY);
        }
    }

    @Override
    public void onPrimaryAction(int position) {
        SscDisplayItem item = mAdapter.getItem(position);
        ServerSideChapter chapter = item != null ? item.getChapter() : null;
        FragmentActivity activity = getActivity();
        if (chapter == null || activity == null) {
            return;
        }
        // The tap is the item's primary action (0); the lists have no other.
        AnalyticsManager.getInstance().logChapterClicked(String.valueOf(mGuide.getGuideId()), position, 0);
        if (chapter.isGarsavexRecommends()) {
            AnalyticsManager.getInstance().logGarsavexRecommendsChapterClicked(chapter);
        }

        // A restricted item of a preview guide in the locked mode shows what the full guide adds.
        if (item.isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED) {
            showPreviewRestrictionInfoDialog(mGuide, true, false);
            return;
        }

        String childPath = mSscPath + chapter.getLocationId() + "/";

        if (item instanceof SscTourItem) {
            if (mParentChapter != null && mParentChapter.isTravelDealsChapter()) {
                AnalyticsManager.getInstance().logTravelDealBookingClicked(mGuide, chapter);
            }
            startActivity(SingleFragmentActivity.newIntent(activity, TourWebViewFragment.class,
                    new Intent().putExtra(WebViewFragment.URL_KEY, ((SscTourItem) item).getTourContainer().getExternalUrl())));
        } else if (chapter.isPoi() || chapter.isSinglePoiDetail()) {
            List<ServerSideChapter> pois = new ArrayList<>();
            for (ServerSideChapter child : mChildChapters) {
                if (child.isPoi()) {
                    pois.add(child);
                }
            }
            Asyncer.doAsync(new OpenPoiAsync(activity, chapter, chapter.getCurrentViewId(), mSscPath, mGuide, mParentChapter,
                    pois, getPrimaryColor(), showLimitedPlaceDetail()), null, false);
        } else if (chapter.isPhrasebook()) {
            startActivity(PhrasebookActivity.newIntent(chapter.getTitle(), mGuide, chapter.getTitle(), activity));
        } else if (chapter.isTravelQuiz()) {
            startActivity(TravelQuizStartActivity.newIntent(chapter.getTitle(), chapter.getTitle(), mGuide, activity));
        } else if (chapter.isHohoTicketsChapter()) {
            startActivity(TicketGalleryActivity.newIntent(activity));
        } else {
            Intent intent = ChapterActivity.newIntent(mGuide, chapter, childPath, activity);
            startActivity(intent);
        }
    }
}
