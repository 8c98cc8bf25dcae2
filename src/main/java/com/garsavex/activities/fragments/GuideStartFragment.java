package com.garsavex.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.GuideDownloadActivity;
import com.garsavex.activities.MapActivity;
import com.garsavex.activities.MiniappContainerUpsellActivity;
import com.garsavex.activities.TopLevelGuidePoiSearchActivity;
import com.garsavex.activities.phrasebook.PhrasebookActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.analytics.ScreenView;
import com.garsavex.analytics.StaticScreenView;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.GuideDao;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideShortcutManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.FocusColorExtractor;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.GuideUpdateHelper;
import com.garsavex.helpers.LocationDetailsLoadingHelper;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.coroutines.Asyncer;
import com.garsavex.helpers.coroutines.Consumer;
import com.garsavex.image.BlurTransformation;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.network.api.GuideInfoResponse;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.sscdisplay.SscDisplayItem;
import com.garsavex.sscdisplay.SscGuideDownloadStatusItem;
import com.garsavex.sscdisplay.SscTripPlannerItem;
import com.garsavex.sscdisplay.SscVisualIdentity;
import com.garsavex.sscdisplay.SscVisualIdentityManager;
import com.garsavex.view.RecyclerViewScrollDetector;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;

/**
 * Receives GuideInfoResponse objects as the Consumer registered on QuickFactsFragment in
 * loadQuickFacts.
 */
public class GuideStartFragment extends SscFragment implements RecyclerViewScrollDetector.RecyclerViewScrollListener, Consumer<GuideInfoResponse> {

  /**
   * Argument and state key for the sub-guide chapter; when it holds nothing the fragment runs in
   * GUIDE mode.
   */
  public static final String KEY_SUB_GUIDE = "KEY_SUB_GUIDE";
  public static final String STATE_PREVIEW_RESTRICTION_DISMISSED = "STATE_PREVIEW_RESTRICTION_DISMISSED";
  public static final String STATE_SLIDE_PAGER_CURRENT_ITEM = "STATE_SLIDE_PAGER_CURRENT_ITEM";
  /**
   * Read only from the fragment arguments, never from saved state, so it keeps its original value
   * across recreation.
   */
  public static final String KEY_OPENED_FOR_DOWNLOAD = "OPENED_FOR_DOWNLOAD";
  public static final String KEY_DOWNLOAD_IN_PROGRESS = "DOWNLOAD_IN_PROGRESS";
  public static final String KEY_FIRST_OPEN = "KEY_FIRST_OPEN";
  private static final String KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS = "KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS";
  private static final String KEY_BLURRED_IMAGE_SHOWN = "KEY_BLURRED_IMAGE_SHOWN";
  /**
   * Tag handed to LocationDetailsLoadingHelper for requests made from the chapter list.
   */
  private static final String LOCATION_DETAILS_TAG_CHAPTER_LIST = "chapter_list";

  /**
   * Fixed in onCreate and set to null in onDestroy.
   */
  private DisplayMode mMode;
  private ServerSideChapter mSubGuide;

  private SscGuideDownloadStatusItem mGuideDownloadStatusItem;
  /**
   * Update time of the last GuideUpdatedEvent already handled. onResume compares it by reference
   * with the sticky event's Date, so a new Date instance triggers a reload.
   */
  private Date mLastCheckedUpdate;
  private ContainerDialogFragment mPreviewRestrictionInfoDialog;
  /**
   * Stops the preview restriction dialog from opening twice in one instance; reset in onDestroy.
   */
  private boolean mPreviewRestrictionShown;
  private boolean mPreviewRestrictionDismissed;
  /**
   * Slide page to reopen the preview restriction dialog on, restored from saved state.
   */
  private int mSlidePagerCurrentItem;
  private boolean mOpenedForDownload;
  private boolean mGuideDownloadInProgress;
  /**
   * When true, the preview restriction dialog is not shown.
   */
  private boolean mIsFirstOpened;
  private View mQuickFactsContainer;
  private GuideUpdateHelper mUpdateHelper;
  private boolean mStreetIndexDownloadInProgress;
  private boolean mBlurredImageShown;
  private View mCopyrightInfo;
  private String mCoverAuthor;
  /**
   * Set by consume. When true, the guide-open prompts in onChildChaptersLoadingCompleted are
   * skipped, but only if consume has run before loading completes.
   */
  private boolean mShowMissingPhrasebookDialog = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Keeps the orientation fixed while a download started by opening this screen is still
    // running.
    if (mOpenedForDownload && mGuideDownloadInProgress) {
      ActivityHelper.lockOrientation(getActivity());
    }

    // Relies on mSubGuide already being set when super.onCreate returns, because the explicit
    // parseArguments call comes later.
    mMode = mSubGuide != null ? DisplayMode.SUB_GUIDE : DisplayMode.GUIDE;
    ServerSideChapter parentItem;
    Guide currentGuide;
    // In GUIDE mode a parent chapter is built from the guide's ids, language and title. In
    // SUB_GUIDE mode the sub-guide chapter itself is the parent, and the guide comes from
    // DataController.
    if (mSubGuide == null) {
      currentGuide = getGuide();
      parentItem = new ServerSideChapter();
      parentItem.setLocationId(currentGuide.getLocationId());
      parentItem.setGuideId(currentGuide.getGuideId());
      parentItem.setTripId(currentGuide.getTripId());
      parentItem.setLanguage(currentGuide.getLanguage());
      parentItem.setTitle(currentGuide.getTitle());
      TwLog.i(getClass(), "Opened " + currentGuide.getTitle() + " guide from main publisher " + currentGuide.getMainPublisher().name());
    } else {
      parentItem = mSubGuide;
      currentGuide = DataController.getInstance().getCurrentGuide();
    }
    final Guide guide = currentGuide;
    // Writes the parent chapter into the saved-state bundle or the arguments, so getArguments must
    // be non-null on first creation.
    Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
    args.putSerializable("KEY_PARENT_CHAPTER", parentItem);
    parseArguments(savedInstanceState);
    EventBus eventBus = EventBus.getDefault();
    GuideDao.GuideUpdatedEvent stickyEvent = eventBus.getStickyEvent(GuideDao.GuideUpdatedEvent.class);

    // A sticky event is only taken as already seen if it belongs to this guide, so onResume
    // reloads only for events that arrive later.
    mLastCheckedUpdate = stickyEvent != null && stickyEvent.isForGuide(guide) ? stickyEvent.getUpdateTime() : null;

    // Analytics, key check and sync run only on first creation, not after a configuration change.
    if (savedInstanceState == null) {
      GuideManager guideManager = GuideManager.getInstance();
      int outdatedMonthCount = 0;

      final GuideDataModel guideDataModel = guideManager.getCurrentGuideList().getGuideDataModel(guide.getGuideId());
      if (guideDataModel != null) {
        outdatedMonthCount = guideDataModel.getMonthsOutdated();
      }
      // A guide three months outdated logs 3. A missing data model leaves the count at 0 and logs
      // nothing.
      if (outdatedMonthCount > 0) {
        AnalyticsManager.getInstance().logOutdatedGuideOpened(outdatedMonthCount);
      }

      // Check guide key to prevent display of tampered guides.
      if (getResources().getBoolean(R.bool.enable_guide_sync) && mMode == DisplayMode.GUIDE && guideDataModel != null && guideDataModel.isValue()) {
        // Checked only when sync is enabled, in GUIDE mode, and for a model whose isValue is true.
        // On a mismatch the method returns early, so mUpdateHelper is never created.
        final String calculatedKey = guideManager.calculateGuideKey(guideDataModel);
        if (!calculatedKey.equals(guideDataModel.getKey())) {
          TwLog.w(getClass(), "Guide key does not match, guide most likely tampered with.Closing it now!");
          showGenericErrorToast();
          finish();
          return;
        }
      }
      UserAccountManager accountManager = UserAccountManager.getInstance();
      long userId = accountManager.getSignedInUserId();
      Language language = getLanguage();
      // A signed-in id of 0 skips trip sync; the session is extended either way.
      if (userId != 0L) {
        TripPlannerDataHelper.syncTripsAsync(userId, false, getApplicationContext(), language, false);
      }
      accountManager.extendSessionAsync(false, true, isInternetConnectionAvailable(null), language);
    }

    // The Callable returns true when the guide database holds no location-path records for this
    // guide. It is passed to GuideUpdateHelper with the outdated-guide warning and button texts.
    mUpdateHelper = new GuideUpdateHelper(guide, (AbstractFragmentActivity) getActivity(), new Callable<Boolean>() {
      @Override
      public Boolean call() throws Exception {
        return !DBHelperFactory.getHelper(guide.getGuideId(), DatabaseType.GUIDES).getLocationPathDao().hasRecords(getGuide().getGuideId());
      }
    }, getString(R.string.outdated_guide_search_filter_warning), getString(R.string.data_mgmt_download_btn_update), getString(R.string.dialog_no_thanks), null, null, true, true);
  }

  @Override
  public void setPrimaryColor(final int primaryColor) {
    super.setPrimaryColor(primaryColor);
    if (mContentView != null) {
      mContentView.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isViewDestroyed()) {
            for (SscDisplayItem item : getAdapter().getDataSource()) {
              item.setPrimaryColor(primaryColor);
            }
            getAdapter().notifyDataSetChanged();
          }
        }
      }, 500);
    }
  }

  @Override
  protected void parseArguments(Bundle savedInstanceState) {
    super.parseArguments(savedInstanceState);
    Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
    mSubGuide = (ServerSideChapter) args.getSerializable(KEY_SUB_GUIDE);
    mPreviewRestrictionDismissed = args.getBoolean(STATE_PREVIEW_RESTRICTION_DISMISSED, false);
    mSlidePagerCurrentItem = args.getInt(STATE_SLIDE_PAGER_CURRENT_ITEM);
    mOpenedForDownload = getArguments().getBoolean(KEY_OPENED_FOR_DOWNLOAD, false);
    mGuideDownloadInProgress = args.getBoolean(KEY_DOWNLOAD_IN_PROGRESS, mOpenedForDownload);
    mStreetIndexDownloadInProgress = args.getBoolean(KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS, getGuide().isCity() && mGuideDownloadInProgress);
    mBlurredImageShown = args.getBoolean(KEY_BLURRED_IMAGE_SHOWN, false);
    mIsFirstOpened = args.getBoolean(KEY_FIRST_OPEN, false);
    final int guideLocationId = getGuide().getGuideId();
    // A sub-guide path equal to the guide root, such as "/42/" for guide 42, is cleared so
    // onLoadChildChapters recomputes it.
    if (mMode == DisplayMode.SUB_GUIDE && getSscPath().equals("/" + guideLocationId + "/")) {
      setSscPath("");
    }
    TwLog.i("REALFREEMIUM", "parseArguments Setting downloadInProgress to " + mOpenedForDownload);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    // Both views are found through the activity, not this fragment's view. They stay invisible
    // until chapter loading completes.
    super.onViewCreated(view, savedInstanceState);

    setTitle(mMode == DisplayMode.GUIDE ? getGuide().getTitle() : mSubGuide.getTitle());
    mCopyrightInfo = getActivity().findViewById(R.id.copyright_info);
    mCopyrightInfo.setOnClickListener(this);
    mQuickFactsContainer = getActivity().findViewById(R.id.GuideStartFragment_QuickFactsContainer);
    mQuickFactsContainer.setVisibility(View.INVISIBLE);
    mCopyrightInfo.setVisibility(View.INVISIBLE);
    // Shortcuts are created only on first creation of a top-level guide.
    if (savedInstanceState == null && mMode == DisplayMode.GUIDE) {
      createGuideShortcutsAsync();
    }

    prepareModeSpecificViews();
  }

  /**
   * The application context is captured before going async, and the background task checks isAdded
   * again because the fragment may be detached by the time it runs.
   */
  private void createGuideShortcutsAsync() {
    final Context applicationContext = getApplicationContext();
    if (applicationContext == null) {
      return;
    }
    Asyncer.doAsync(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        long userId = UserAccountManager.getInstance().getSignedInUserId();
        Guide guide = getGuide();
        GuideShortcutManager.createAllShortcuts(guide, userId, applicationContext, null);
      }
    });

  }

  private void prepareModeSpecificViews() {
    switch (mMode) {
      case GUIDE:
        prepareViewsForGuide();
        break;
      case SUB_GUIDE:
        prepareViewsForSubGuide();
        break;
    }
  }

  private void prepareViewsForGuide() {
    // GUIDE mode always uses the grid column count from resources; SUB_GUIDE mode keeps the
    // superclass span count.
    loadQuickFacts();
    showMiniappContainerUpsellIfRequired();

    // For guide mode we want always use grid view, sub guide mode uses this from parent class
    int spanCount = getResources().getInteger(R.integer.guide_start_grid_column_count);
    setSpanCount(spanCount);
  }

  private void showMiniappContainerUpsellIfRequired() {
    FragmentActivity hostActivity = getActivity();
    if (MiniappContainerUpsellActivity.shouldShowUpsellOnGuideOpen(hostActivity)) {
      Intent intent = MiniappContainerUpsellActivity.newIntent(hostActivity);
      startActivity(intent);
    }
  }

  private void prepareViewsForSubGuide() {
  }

  @Override
  protected int getContentViewResourceId() {
    return R.layout.fragment_guide_start;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Update-driven reloads apply to GUIDE mode only.
    if (mMode != DisplayMode.GUIDE) {
      return;
    }

    if (mGuideDownloadStatusItem != null) {
      mGuideDownloadStatusItem.refresh();
    }

    EventBus eventBus = EventBus.getDefault();
    GuideDao.GuideUpdatedEvent updateTimeEvent = eventBus.getStickyEvent(GuideDao.GuideUpdatedEvent.class);
    // If chapters are already loading, only the new update time is recorded and no second load
    // starts.
    if (updateTimeEvent != null && updateTimeEvent.isForGuide(getGuide()) && updateTimeEvent.getUpdateTime() != mLastCheckedUpdate) {
      mLastCheckedUpdate = updateTimeEvent.getUpdateTime();
      if (!isChildChapterLoadingInProgress()) {
        TwLog.i(getClass(), "Reloading top level chapters after guide update.");
        startChapterLoading(true);
      }
      return;
    }
  }

  @Override
  protected List<ServerSideChapter> onLoadChildChapters(boolean reload, long skip, long take) {
    try {
      String sscPath = getSscPath();
      int guideId = getGuide().getGuideId();
      int locationId = getParentChapter().getLocationId();
      if (sscPath.isEmpty() || locationId != guideId && sscPath.equals("/" + locationId + "/")) {
        setSscPath(DBHelperFactory.getHelper(guideId, DatabaseType.GUIDES).getLocationPathDao().getShortestPath(locationId, guideId).pathString + locationId + "/");
      }
      // GUIDE mode returns every guide chapter and ignores skip and take; SUB_GUIDE mode pages
      // through the sub-guide's children.
      return mMode == DisplayMode.GUIDE ? getGuide().getServerSideChapters() : mSubGuide.getChildChapters(skip, take);
    } catch (SQLException e) {
      TwLog.e(getClass(), "Could not load location path from database!", e);
      // If the database lookup fails, the superclass loads the chapters and the path stays as it
      // was.
      return super.onLoadChildChapters(reload, skip, take);
    }
  }

  @Override
  protected void onPostProcessChildChapters(ServerSideChapter parent, List<ServerSideChapter> childChapters) {
    super.onPostProcessChildChapters(parent, childChapters);

    for (ListIterator<ServerSideChapter> iterator = childChapters.listIterator(); iterator.hasNext(); ) {
      ServerSideChapter chapter = iterator.next();
      // Remove my guide chapters
      if (chapter.isMyGuideChapter()) {
        iterator.remove();
      } else if (chapter.isAccommodationsChapter() && getLocationDetails() == null && !isLocationDetailsLoading()) {
        loadLocationDetails();
      }
    }
  }

  @Override
  protected void onLocationDetailsLoaded(LocationDetails details) {
    if (!isChildChapterLoadingInProgress() && !isViewDestroyed()) {
      updateCardContents(getGridDisplayItems()); /* to refresh accommodation chapters */
      updateViews();
    }
  }

  @Override
  protected LocationDetailsLoadingHelper newLocationDetailsLoadingHelper() {
    return new LocationDetailsLoadingHelper(getApplicationContext(), getNetworkManager(), mSubGuide != null ? mSubGuide.getLocationId() : getGuide().getLocationId(), LOCATION_DETAILS_TAG_CHAPTER_LIST, null, null);
  }

  @Override
  protected void onPostProcessDisplayItems(List<SscDisplayItem> displayItems) {
    int indexTripPlanner = 0;
    for (int i = 0; i < displayItems.size(); i++) {
      SscDisplayItem item = displayItems.get(i);
      if (item.getChapter().getLocationId() == ServerSideChapter.CORE_CHAPTER_AUSTRIAN_AIRLINES) {
        indexTripPlanner = i + 1;
        break;
      } else if (item.isHeader()) {
        indexTripPlanner = i + 1;
      }
    }
    if (getResources().getBoolean(R.bool.enable_trip_planner)) {
      SscTripPlannerItem tripPlannerItem = new SscTripPlannerItem();
      displayItems.add(indexTripPlanner, tripPlannerItem);
    }
    // Cards are updated before the download-status item exists. That item is then added at 0,
    // shifting every other index by one.
    updateCardContents(displayItems);

    if (mMode == DisplayMode.GUIDE) {
      mGuideDownloadStatusItem = new SscGuideDownloadStatusItem(getGuide(), getPrimaryColor());
      displayItems.add(0, mGuideDownloadStatusItem);
    }

    super.onPostProcessDisplayItems(displayItems);
  }

  @Override
  protected void onChildChaptersLoadingCompleted(boolean fromCacheOnly) {
    super.onChildChaptersLoadingCompleted(fromCacheOnly);
    if (mMode == DisplayMode.GUIDE) {
      mQuickFactsContainer.setVisibility(View.VISIBLE);
      mCopyrightInfo.setVisibility(View.VISIBLE);
    }
    final Activity activity = getActivity();
    if (isViewDestroyed() || activity == null) {
      return;
    }
    activity.invalidateOptionsMenu();
    // Prompts come only for a cache-only load not opened for download, with no pending phrasebook
    // dialog. The load must also follow a configuration change or have tryUpdate return false;
    // tryUpdate is not called after a configuration change. AppPrompter goes first, and the
    // preview restriction appears only if AppPrompter handled nothing.
    if (!mOpenedForDownload && fromCacheOnly && (isRecreatedAfterConfigChange() || !mUpdateHelper.tryUpdate()) && !mShowMissingPhrasebookDialog) {
      final AppPrompter appPrompter = new AppPrompter((AbstractFragmentActivity) activity);
      if (!appPrompter.handleGuideOpen()) {
        showPreviewRestriction();
      }
    }
    if (getRecyclerView() == null) {
      return;
    }
    if (mGuideDownloadStatusItem != null) {
      mGuideDownloadStatusItem.refresh();
    }
  }

  private void showPreviewRestriction() {
    // Guards: a finishing activity, another open dialog, sub-guide mode, a purchased guide, and a
    // dialog already shown, dismissed or suppressed by first open.
    if (getActivity().isFinishing() || getDialogManager().isShowingDialog() || mMode != DisplayMode.GUIDE) {
      return;
    }
    if (GuideManager.getInstance().getCurrentGuideList().isPurchased(getGuide().getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
      return;
    }
    if (mPreviewRestrictionShown || mPreviewRestrictionDismissed || mIsFirstOpened) {
      return;
    }

    mPreviewRestrictionInfoDialog = showPreviewRestrictionInfoDialog(getGuide(), true, false, mGuideDownloadInProgress, mSlidePagerCurrentItem);
    mPreviewRestrictionShown = true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    if (isChildChapterLoadingInProgress()) {
      return;
    }
    if (!isAdded()) {
      return;
    }
    inflater.inflate(R.menu.menu_action_search, menu);
    if (mMode == DisplayMode.SUB_GUIDE) {
      return;
    }

    // Only a phone in a non-landscape orientation leaves the items as inflated; every other case
    // forces all items to always show in the action bar.
    final boolean useActionBar = DeviceInfo.getFormFactor() == FormFactor.PHONE && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? false : true;
    for (int i = 0, size = menu.size(); i < size; i++) {
      MenuItem item = menu.getItem(i);
      if (useActionBar) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.action_map) {
      Intent mapIntent = new Intent(getApplicationContext(), MapActivity.class);
      mapIntent.putExtra("current_guide", getGuide());
      if (mMode == DisplayMode.SUB_GUIDE) {
        mapIntent.putExtra("server_side_chapter", mSubGuide);
      }
      startActivity(mapIntent);
      return true;
    }
    if (item.getItemId() == R.id.action_search) {
      // Search is always scoped to the guide root path "/<guideId>/", even in SUB_GUIDE mode.
      startActivity(TopLevelGuidePoiSearchActivity.newIntent(getGuide(), getGuide().getSscEquivalent(),
          "/" + getGuide().getGuideId() + "/", null, null, null, null, null, getActivity()));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  private void loadQuickFacts() {
    // A fragment found by tag is reused so recreation adds no duplicate. Its scrim, listener and
    // guide are set again on every call.
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
    QuickFactsFragment quickFactsFragment = (QuickFactsFragment) fragmentManager.findFragmentByTag(QuickFactsFragment.class.getSimpleName());
    if (quickFactsFragment == null) {
      quickFactsFragment = new QuickFactsFragment();
      fragmentManager.beginTransaction().add(R.id.GuideStartFragment_QuickFactsContainer, quickFactsFragment, QuickFactsFragment.class.getSimpleName()).commit();
    }
    quickFactsFragment.setScrimOrientation(QuickFactsFragment.ScrimOrientation.BOTTOM_TO_TOP);
    quickFactsFragment.setGuideInfoListener(this);
    quickFactsFragment.setGuide(getGuide());
  }

  @Override
  protected void loadGuideCover() {
    String url = PhotoManager.getGuideCoverImagePath(getApplicationContext(), getGuide().getGuideId());
    final RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(PhotoManager.getDiskCacheStrategy(url));
    final RequestBuilder<Bitmap> requestBuilder = Glide.with(getActivity())
      .asBitmap()
      .load(url)
      .apply(requestOptions)
      .listener(new RequestListener<Bitmap>() {
        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
          return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
          if (ColorManager.getInstance().areDynamicColorsEnabled()) {
            final int focusColor = FocusColorExtractor.getFocusColor(resource);
            if (focusColor != 0) {
              setPrimaryColor(focusColor);
            }
          }

          // The cover container's background is removed after 1000 ms.
          ViewHelper.removeViewBackgroundWithDelay(getActivity().findViewById(R.id.cover_container), 1000);
          return false;
        }
      });
    // Sub-guide covers are blurred.
    if (mMode == DisplayMode.SUB_GUIDE) {
      requestBuilder.apply(new RequestOptions().transform(new BlurTransformation()));
    }
    requestBuilder.transition(BitmapTransitionOptions.withCrossFade(300)).into((ImageView) getActivity().findViewById(R.id.guide_cover));
  }

  @Override
  public void onDestroyView() {
    final Context applicationContext = AppState.getInstance().getApplicationContext();
    Glide.with(applicationContext).clear((View) getActivity().findViewById(R.id.guide_cover));
    super.onDestroyView();
  }

  @Override
  public void onDestroy() {
    // The session is extended only when the activity is not being destroyed for a configuration
    // change.
    if (getActivity().getChangingConfigurations() == 0) {
      UserAccountManager.getInstance().extendSessionAsync(false, true, isInternetConnectionAvailable(null), getLanguage());
    }
    mGuideDownloadStatusItem = null;
    mMode = null;
    mSubGuide = null;
    mPreviewRestrictionInfoDialog = null;
    mPreviewRestrictionShown = false;
    super.onDestroy();
  }

  @Override
  protected ScreenView getScreenView() {
    return StaticScreenView.GUIDE_START;
  }

  @Override
  protected boolean showBestSellerTours() {
    return false;
  }

  @Override
  protected boolean showMapAction() {
    return true;
  }

  @Override
  protected boolean showPreviewInfoAdUpsellOnCreate() {
    return false;
  }

  @Override
  public void onClick(@NonNull final View v) {
    if (v.getId() == R.id.copyright_info) {
      if (TextUtils.isEmpty(mCoverAuthor)) {
        showGenericErrorToast();
      } else {
        getDialogManager().showInfo(getString(R.string.common_copyright), mCoverAuthor);
      }
    }
  }

  @Override
  public void onScroll(RecyclerView recyclerView, float deltaX, float deltaY) {
    super.onScroll(recyclerView, deltaX, deltaY);
  }

  /**
   * While a download is in progress, sticky start events are removed so they are not delivered
   * again.
   */
  public void onEventMainThread(GuideTaskEvent.TaskStartEvent event) {
    if (!mGuideDownloadInProgress) {
      return;
    }
    EventBus.getDefault().removeStickyEvent(event);
  }

  /**
   * While a download is in progress, sticky progress events are removed in the same way.
   */
  public void onEventMainThread(GuideTaskEvent.TaskProgressEvent event) {
    if (!mGuideDownloadInProgress) {
      return;
    }
    EventBus.getDefault().removeStickyEvent(event);
  }

  public void onEventMainThread(GuideTaskEvent.TaskFinishEvent event) {
    // Chapters are reloaded after a facilities install; every other task type is ignored.
    switch (event.getTask().getTaskType()) {
      case FACILITIES_DOWNLOAD_INSTALL:
        startChapterLoading(true);
        break;
    }
  }

  // Ignored on this screen.
  @Override
  public void onEventMainThread(ItemPurchasedEvent itemPurchasedEvent) {
  }

  // Ignored on this screen.
  @Override
  public void onEventMainThread(GuideRestrictedEvent event) {
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(KEY_SUB_GUIDE, mSubGuide);
    if (mPreviewRestrictionInfoDialog != null && mPreviewRestrictionInfoDialog.getNestedFragment() != null) {
      PreviewRestrictionInfoFragment previewDialogFragment = (PreviewRestrictionInfoFragment) mPreviewRestrictionInfoDialog.getNestedFragment();
      outState.putInt(STATE_SLIDE_PAGER_CURRENT_ITEM, previewDialogFragment.getSlidePager().getCurrentItem());
    }
    outState.putBoolean(STATE_PREVIEW_RESTRICTION_DISMISSED, mPreviewRestrictionInfoDialog == null || !mPreviewRestrictionInfoDialog.isVisible());
    outState.putBoolean(KEY_DOWNLOAD_IN_PROGRESS, mGuideDownloadInProgress);
    outState.putBoolean(KEY_STREET_INDEX_DOWNLOAD_IN_PROGRESS, mStreetIndexDownloadInProgress);
    outState.putBoolean(KEY_BLURRED_IMAGE_SHOWN, mBlurredImageShown);
  }

  @Override
  public void consume(GuideInfoResponse response) {
    if (response == null || !response.isApiStatusOK()) {
      return;
    }
    final GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(response.getGuideId());
    // Show the missing phrasebook dialog if the guide has a phrasebook that is not installed
    // or was downloaded before the last major content update.
    mShowMissingPhrasebookDialog = !response.getPhrasebookUrl().isEmpty() && (!PhrasebookActivity.hasPhrases(response.getGuideId(), response.getLanguage()) || (guideDataModel != null && guideDataModel.getLastDownloadedPhrasebook() != null && guideDataModel.getLastDownloadedPhrasebook().before(PhrasebookActivity.LAST_MAJOR_CONTENT_UPDATE_DATE)));
    if (mShowMissingPhrasebookDialog) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          showMissingPhrasebookDialog();
        }
      });
    }

    final String coverAuthor = response.getCoverMediaAuthor();
    if (TextUtils.isEmpty(coverAuthor)) {
      return;
    }
    mCoverAuthor = coverAuthor;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mCopyrightInfo.setVisibility(View.VISIBLE);
      }
    });

  }

  /**
   * Styles the prompt with the accent color when the phrasebook card uses the default identity,
   * otherwise with the card's background color. Any open dialog is closed first. Only the positive
   * button opens GuideDownloadActivity.
   */
  private void showMissingPhrasebookDialog() {
    // Keep the orientation fixed while the dialog is shown; it is unlocked on dismiss.
    ActivityHelper.lockOrientation(getActivity());

    SscVisualIdentityManager visualIdentityManager = SscVisualIdentityManager.getInstance();
    SscVisualIdentity cardIdentity = visualIdentityManager.getIdentity(ServerSideChapter.CORE_CHAPTER_PHRASEBOOK, 0, getGuide().getGuideId());
    final View contentView = getLayoutInflater().inflate(R.layout.phrasebook_missing_dialog, null, false);
    final int backgroundColor = visualIdentityManager.isDefaultIdentity(cardIdentity) ? ContextCompat.getColor(getActivity(), R.color.color_accent) : cardIdentity.getBackColor();
    contentView.setBackgroundColor(backgroundColor);
    getDialogManager().dismissDialog();
    getDialogManager()
      .showPromptUser(null, null, contentView, getString(R.string.common_update_now), getString(R.string.common_not_now), null, backgroundColor)
      .setOnClickListener(new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(GuideDownloadActivity.newIntent(getGuide(), getActivity(), true));
          }
        }
      })
      .setOnDismissListener(new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
          ActivityHelper.unlockOrientation(getActivity());
        }
      });
  }

  /**
   * GUIDE shows a guide's root start page; SUB_GUIDE shows a chapter passed under KEY_SUB_GUIDE.
   */
  public enum DisplayMode {GUIDE, SUB_GUIDE}

}
