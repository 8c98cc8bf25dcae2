/*
 * Pages through a list of place detail items in a ViewPager and keeps the toolbar title, colour,
 * edit action and ads in step with the selected page. The item list does not travel in the intent:
 * getIntent puts it in the static sItems slot, onCreate takes it back through parseExtras and
 * restoreItems, and onSaveInstanceState puts it back for a recreated instance. Each page change
 * runs onPageSelected, which may show a preview restriction dialog, refreshes the title and
 * colour, and passes the page's scroll view to the banner ad presenter. Fragments report titles
 * and colours through the PlaceDetailListener callbacks, and only the selected page's reports are
 * applied. Between onResume and onPause the activity is registered on EventBus, so purchase and
 * restriction events can switch the lock overlays of nearby pages.
 */
package com.garsavex.activities.placedetail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.developer.DeveloperOptionsFragment;
import com.garsavex.activities.dialogs.CustomViewDialogFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.placedetail.poi.PoiDetailFragment;
import com.garsavex.ads.GuideInternalInterstitialAdPresenter;
import com.garsavex.ads.ScrollViewFragmentPagerAdPresenter;
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.billing.ItemPurchasedEvent;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.FormFactor;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.models.PlaceList;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.GuideRestrictedEvent;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;
import com.garsavex.tutorial.GuideIdTutorialDisplayCondition;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialBuilder;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaceDetailActivity extends AbstractFragmentActivity implements ViewPager.OnPageChangeListener,
		PlaceDetailListener, TextView.OnEditorActionListener {
	/**
	 * 15 * 1000 = 15000 ms, passed to the banner presenter as its rotation interval.
	 */
	private final static int POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS = 15 * 1000;
	private final static String TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN = "ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN";

	public static final String KEY_FRAGMENT_PLACE_DETAIL_ITEM = "FRAGMENT_PLACE_DETAIL_ITEM";

	public static final String KEY_PARENT_CHAPTER = "PARENT_CHAPTER";
	public static final String KEY_PARENT_PLACE_LIST = "PARENT_PLACE_LIST";

	public static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";
	/**
	 * Holds the launching context's simple class name; it appears only in the restriction-loading
	 * error message, and wasLaunchedFromPoiDetail compares names against it.
	 */
	private static final String KEY_CALLER = "CALLER";
	public static final String KEY_GUIDE = "GUIDE";
	public static final String KEY_LIMITED_MODE = "KEY_LIMITED_MODE";

	/**
	 * Written by getIntent when the old screen is chosen and by saveItems; restoreItems reads it
	 * and then sets it to null, and clearItems also sets it to null.
	 */
	private static ArrayList<PlaceDetailItem<?>> sItems; // handed over via a static field instead of intent extras

	/**
	 * Becomes null after clearItems, so every reader checks it for null first.
	 */
	private ArrayList<PlaceDetailItem<?>> mItems;

	private Guide mGuide;
	private ServerSideChapter mParentChapter;
	private PlaceList mParentPlaceList;
	private String mCaller;

	private boolean mNativeAdsEnabled;
	private ScrollViewFragmentPagerAdPresenter mAdPresenter;
	private GuideInternalInterstitialAdPresenter mInterstitialAdPresenter;

	private PlaceDetailPagerAdapter mAdapter;
	private Toolbar mAppBar;

	private ViewPager mViewPager;
	private TextView mTitleView;
	private EditText mTitleEditView;
	/**
	 * Starts from the extras or saved state, changes in onPageSelected, and indexes both mItems
	 * and the adapter's fragments.
	 */
	private int mSelectedIndex;
	private MenuItem mTitleEditMenuItem;

	private boolean mShowChapterIdOnTap;
	private boolean mSyncGuideNavigation;
	private boolean mLimitedMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_poi_detail);

		// Native ads are on only for A/B variant "B" when the current language key is in the
		// resource array. When they are on, mAdPresenter is never created, and every use of it
		// checks this same flag.
		mNativeAdsEnabled = "B".equals(AbTestConfig.get().getVariant(AbTestConfig.TEST_BANNER_VS_NATIVE_ADS))
				&& Arrays.asList(getResources().getStringArray(R.array.native_ads_enabled_languages)).contains(
						getLanguage().getKey());

		UserSharedPreferences userSharedPrefs = DataController.getInstance().getUserSharedPreferences();
		mShowChapterIdOnTap = userSharedPrefs.shouldShowChapterIdOnTap();
		mSyncGuideNavigation = userSharedPrefs.shouldSyncGuideNavigation();

		// Must run before the views and adapter are built, because it fills mItems, mGuide, the
		// parent and the index. It throws if the guide or parent extras are invalid.
		parseExtras(savedInstanceState);

		// An empty or absent list means nothing can be paged, so the activity closes before
		// touching any views.
		if (mItems == null || mItems.isEmpty()) {
			TwLog.e(getClass(), "You must pass a list of PlaceDetail items to this activity!");
			finish();
			return;
		}

		int primaryColor = getPrimaryColor();

		mAppBar = (Toolbar) findViewById(R.id.garsavex_AppBar);
		mAppBar.setBackgroundColor(primaryColor);
		setSupportActionBar(mAppBar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		View navigationContainerView = findViewById(R.id.PoiDetailActivity_NavigationContainer);
		mTitleView = (TextView) findViewById(R.id.PoiDetailActivity_Title);
		// This placeholder stays until a fragment reports its title through onTitleLoaded.
		mTitleView.setText(getString(R.string.common_loading_data));

		mAdapter = new PlaceDetailPagerAdapter(getSupportFragmentManager(), mItems, mGuide, mParentChapter,
				mParentPlaceList, primaryColor, mLimitedMode);
		mViewPager = (ViewPager) findViewById(R.id.PoiDetailActivity_FragmentPager);
		mViewPager.setPageMarginDrawable(android.R.color.transparent);
		mViewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.view_pager_page_divider));
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mSelectedIndex);

		registerHeaderView(navigationContainerView, true);

		if (savedInstanceState == null) {
			// On a fresh start, select the first page manually after a short delay
			mViewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Skipped if the activity was destroyed during the 1000 ms wait. Page 0 is
					// handled only if the pager still sits on it, meaning neither a non-zero start
					// index nor a swipe has moved it.
					if (!getSupportFragmentManager().isDestroyed()) {
						if (mViewPager.getCurrentItem() == 0) {
							AbstractFragment firstPageFragment = mAdapter.getFragment(0);
							firstPageFragment.setUserVisibleHint(true);

							onPageSelected(0);
						}
					}
				}
			}, 1000);
		}

		enableInitialAutoHideForFragmentViewPager(mViewPager);

		// The same flag guards mAdPresenter in onStart, onStop and onPageSelected, so no null
		// presenter is ever used there.
		if (!mNativeAdsEnabled) {
			mAdPresenter = new ScrollViewFragmentPagerAdPresenter(this, mGuide, mParentChapter,
					(ViewGroup) findViewById(R.id.TwBannerAdContainer), mViewPager, true,
					POI_DETAIL_AD_ROTATION_INTERVAL_MILLISECONDS);
		}

		mInterstitialAdPresenter = new GuideInternalInterstitialAdPresenter(mGuide, this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_place_detail_activity, menu);

		// Kept so setupEditActionItem can toggle it later; until the menu exists, that method
		// returns early.
		mTitleEditMenuItem = menu.findItem(R.id.action_edit);
		setupEditActionItem();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Releases the item list and then breaks to super, so the base class still handles the
			// up navigation.
			case android.R.id.home:
				clearItems();
				break;

			case R.id.action_edit:
				showTitleEditUi();

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("InflateParams")
	private void showTitleEditUi() {
		// The edit field is inflated once and reused; its parent view becomes the dialog's
		// content.
		if (mTitleEditView == null) {
			mTitleEditView = (EditText) getLayoutInflater().inflate(R.layout.dialog_place_detail_title_edit, null)
					.findViewById(R.id.DialogTitleEdit_EditText);
		}

		mTitleEditView.setText(mTitleView.getText());
		mTitleEditView.setOnEditorActionListener(this);
		// Posted, so select-all runs on a later pass of the main loop after the dialog has shown
		// the field, and the whole old title is highlighted for replacement.
		mTitleEditView.post(new Runnable() {
			@Override
			public void run() {
				mTitleEditView.setSelection(0, mTitleEditView.getText().length());
			}
		});

		String title = getString(R.string.common_add_name);
		String positiveButtonLabel = getString(R.string.action_save);
		String negativeButtonLabel = getString(R.string.dialog_cancel);

		CustomViewDialogFragment dialog = getDialogManager().showPromptUser(title, null,
				(ViewGroup) mTitleEditView.getParent(), positiveButtonLabel, negativeButtonLabel, null);
		// Opens the soft keyboard together with the dialog, because the field is the dialog's only
		// content.
		dialog.setWindowSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dialog.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button saves; cancel leaves the title unchanged.
				boolean shouldAttemptToSave = DialogInterface.BUTTON_POSITIVE == which;
				if (shouldAttemptToSave) {
					saveChanges();
				}
			}
		});
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean actionDone = actionId == EditorInfo.IME_ACTION_DONE;
		// A null event comes from a plain IME action. Any key-up or an Enter key event also counts
		// as confirmation. Both paths return false.
		boolean imeKeyUp = event != null && (event.getAction() == KeyEvent.ACTION_UP || event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
		if (actionDone || imeKeyUp) {
			// An editor action skips the dialog buttons, so the dialog is closed here before
			// saving.
			getDialogManager().dismissDialog();

			saveChanges();

			return false;
		}

		return false;
	}

	private void saveChanges() {
		hideSoftTouchKeyboard(mTitleEditView);

		// Whitespace is trimmed first, so input such as "  " becomes "" and changes nothing.
		String title = mTitleEditView.getText().toString().trim();
		if (!TextUtils.isEmpty(title)) {
			applyTitleEdit(title);
		}
	}

	private void applyTitleEdit(String title) {
		// mTitleView is null after onDestroy, so a save arriving then does nothing.
		if (mTitleView == null) {
			return;
		}

		// Goes through the same path as fragment-reported titles; the item at mSelectedIndex
		// passes the current-page check.
		onTitleLoaded(mItems.get(mSelectedIndex), title);

		AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
		// Only fragments that implement the listener can store the title. For any other fragment
		// the header has already changed, and only an error is logged.
		try {
			((PlaceDetailTitleEditListener) fragment).onTitleEditCompleted(title);
		} catch (ClassCastException e) {
			TwLog.e(PlaceDetailActivity.class,
					"Fragment doesn't implement PlaceDetailTitleEditListener interface, so can't save edited title!", e);
		}
	}

	@Override
	protected void onResume() {
		// Registering here and unregistering in onPause means the onEventMainThread handlers run
		// only while the activity is in the foreground.
		EventBus.getDefault().register(this);

		super.onResume();
	}

	@Override
	protected void onPause() {
		EventBus.getDefault().unregister(this);

		super.onPause();
	}

	@Override
	protected void onStart() {
		if (!mNativeAdsEnabled) {
			mAdPresenter.onStart();
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		if (!mNativeAdsEnabled) {
			mAdPresenter.onStop();
		}

		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops view and presenter references so they are not held after destruction.
		mInterstitialAdPresenter = null;

		mAdPresenter = null;

		mAppBar = null;

		mTitleView = null;
		mViewPager = null;
		mTitleEditView = null;

		super.onDestroy();
	}

	private void parseExtras(Bundle savedInstanceState) {
		// Guide, parents and caller are always read from the intent extras. Limited mode, colour
		// and index come from the saved state when there is one, otherwise from the same extras.
		final Bundle args = getIntent().getExtras();
		if (savedInstanceState == null) {
			savedInstanceState = args;
		}

		restoreItems();

		mCaller = args.getString(KEY_CALLER);
		mGuide = (Guide) args.getSerializable(KEY_GUIDE);
		mParentChapter = (ServerSideChapter) args.getSerializable(KEY_PARENT_CHAPTER);
		mParentPlaceList = (PlaceList) args.getSerializable(KEY_PARENT_PLACE_LIST);
		mLimitedMode = savedInstanceState.getBoolean(KEY_LIMITED_MODE, false);

		// Runs before mAppBar is assigned, so the override below only stores the colour; onCreate
		// applies it to the bar later. 0 is the default, and getIntent omits the extra when the
		// colour is 0.
		setPrimaryColor(savedInstanceState.getInt("KEY_PRIMARY_COLOR", 0));

		mSelectedIndex = savedInstanceState.getInt(KEY_SELECTED_INDEX, 0);

		if (mGuide == null) {
			throw new IllegalArgumentException("You must pass a guide as an intent extra to this activity!");
		}

		PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();
		// Makes this guide current and loads its restrictions if none are loaded or they belong to
		// another guide.
		if (!restrictionManager.areGuideRestrictionsLoaded() || !restrictionManager.isCurrentGuide(mGuide)) {
			DataController.getInstance().setCurrentGuide(mGuide);
			loadGuideRestrictionsOrThrow();
		}

		// Exactly one of the parent chapter and the parent place list must be given.
		if (mParentChapter == null && mParentPlaceList == null) {
			throw new IllegalArgumentException(
					"You must pass the parent chapter or place list as an intent extra to this activity!");
		} else if (mParentChapter != null && mParentPlaceList != null) {
			throw new IllegalArgumentException(
					"You must pass the parent chapter or place list (NOT THE BOTH OF THEM) as an intent extra to this activity!");
		}
	}

	/**
	 * Any loading failure is rethrown as a RuntimeException, with the caller, language, guide and
	 * chapter joined by "|" on separate lines of the message.
	 */
	private void loadGuideRestrictionsOrThrow() {
		try {
			PreviewRestrictionManager.getInstance().loadGuideRestrictions(mGuide);
		} catch (Exception e) {
			StringBuilder errorMessageBuilder = new StringBuilder();
			errorMessageBuilder.append("Failed loading guide restrictions!");

			errorMessageBuilder.append("\nPOI Detail called from: ").append(TextUtils.isEmpty(mCaller) ? "N/A" : mCaller);

			errorMessageBuilder.append("\nLanguage: ").append(getLanguage());

			errorMessageBuilder.append("\nGuide: ");
			if (mGuide == null) {
				errorMessageBuilder.append(mParentChapter != null ? mParentChapter.getGuideId() : "N/A");
			} else {
				errorMessageBuilder.append(mGuide.getName()).append("|").append(mGuide.getGuideId()).append("|")
						.append(mGuide.getLanguage());
			}

			errorMessageBuilder.append("\nParent chapter: ");
			if (mParentChapter == null) {
				errorMessageBuilder.append("N/A");
			} else {
				errorMessageBuilder.append(mParentChapter.getTitle()).append("|").append(mParentChapter.getLocationId())
						.append("|").append(mParentChapter.getLanguage());
			}

			errorMessageBuilder.append("\n");

			throw new RuntimeException(errorMessageBuilder.toString(), e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// saveItems puts the list back into the static slot, so restoreItems in the recreated
		// instance finds it.
		super.onSaveInstanceState(outState);

		saveItems();

		outState.putSerializable(KEY_GUIDE, mGuide);
		outState.putSerializable(KEY_PARENT_CHAPTER, mParentChapter);
		outState.putSerializable(KEY_PARENT_PLACE_LIST, mParentPlaceList);
		outState.putInt(KEY_SELECTED_INDEX, mSelectedIndex);
		outState.putInt("KEY_PRIMARY_COLOR", getPrimaryColor());
		outState.putBoolean(KEY_LIMITED_MODE, mLimitedMode);
	}

	@Override
	public void setPrimaryColor(int newColor) {
		super.setPrimaryColor(newColor);

		// Null before onCreate reaches the toolbar and after onDestroy; the superclass still keeps
		// the colour.
		if (mAppBar == null) {
			return;
		}

		mAppBar.setBackgroundColor(newColor);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Ignore
	}

	@Override
	public void onPageSelected(int position) {
		showHeaders(true);

		mSelectedIndex = position;
		final AbstractFragment fragment = mAdapter.getFragment(position);
		// The adapter may not have built the fragment yet, and a cleared list has no item to show.
		if (fragment == null || mItems == null || mItems.isEmpty()) {
			return;
		}

		PreviewRestrictionManager restrictionManager = PreviewRestrictionManager.getInstance();

		// The restriction prompt is considered only when the interstitial presenter allows an ad,
		// the activity was not just recreated, and restrictions for this guide are loaded.
		if (mInterstitialAdPresenter != null && mInterstitialAdPresenter.showAd() && !isRecreatedAfterConfigChange()
				&& restrictionManager.areGuideRestrictionsLoaded() && restrictionManager.isCurrentGuide(mGuide)) {

			boolean guidePurchased = GuideManager.getInstance().getCurrentGuideList()
					.isPurchased(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId());
			if (!guidePurchased) {
				RestrictedPoiDisplayMode restrictedPoiDisplayMode = restrictionManager.getRestrictedPoiDisplayMode();
				if (restrictedPoiDisplayMode != RestrictedPoiDisplayMode.LOCKED) {
					long actionCount = GuideInternalInterstitialAdPresenter.getActionCount();
					long actionCountTrigger = GuideInternalInterstitialAdPresenter.getActionCountTrigger();
					// Fires on every third multiple of the trigger, counting 0. For example, with
					// a trigger of 5, a count of 15 gives 15 % 5 == 0 and 15 / 5 = 3, and 3 % 3 ==
					// 0, so it fires; a count of 10 gives 2 and does not.
					if (actionCount % actionCountTrigger == 0 && (actionCount / actionCountTrigger) % 3 == 0) {
						fragment.showPreviewRestrictionInfoDialog(mGuide, true, false, false, 3);
					}
				}
			}
		}

		setupEditActionItem();

		PlaceDetailItem<?> item = mItems.get(mSelectedIndex);
		Serializable itemData = item.getData();

		// Developer option: shows the item's data as the place ID.
		if (mShowChapterIdOnTap) {
			Toast.makeText(getActivity(), "Opened place with ID: " + itemData, Toast.LENGTH_LONG).show();
		}
		// The data is cast to Integer only for POI pages, whose data this code treats as the ID to
		// sync.
		if (mSyncGuideNavigation && item.getPageClass().equals(PoiDetailFragment.class)) {
			DeveloperOptionsFragment.syncGuideNavigation(getActivity(), (Integer)itemData);
		}


		// Takes the title and colour from the fragment now, because earlier callbacks were ignored
		// while the page was not selected.
		onTitleLoaded(item, fragment.getTitle(getResources()));

		setPrimaryColor(fragment.getPrimaryColor());

		// Pages without a main scroll view get no ad placement, no auto-hide and no keyboard
		// hiding.
		ScrollView scrollableView = (ScrollView) fragment.getMainScrollableView();
		fragment.setUserVisibleHint(true);

		if (scrollableView == null) {
			return;
		}

		if (!mNativeAdsEnabled) {
			mAdPresenter.onPageSelected(scrollableView);
		}
		if (fragment.shouldAutoHideNavigationBar()) { 
			enableNavigationAutoHide(scrollableView);
		} else {
			showHeaders(true);
		}

		// Passing null hides the keyboard without a specific view, for example one left open by an
		// edit dialog on the previous page.
		hideSoftTouchKeyboard(null);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Ignore
	}

	private void setupEditActionItem() {
		if (mTitleEditMenuItem == null || mAdapter == null) {
			// Menu or adapter not set up yet
			return;
		}

		// A negative index cannot address a fragment, so this fails with the launch details for
		// diagnosis.
		if (mSelectedIndex < 0) {
			throw new IllegalStateException("Selected page index is " + mSelectedIndex + ". Opened from " +
					getLaunchedFromActivityName() + ", paren chapter = " + mParentChapter +
					", parent placelist = " + mParentPlaceList + ", guide = " + mGuide + ", limited mode = " +
					mLimitedMode + ", items = " + mItems
			);
		}

		AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
		boolean canEditPageTitle = false;

		// Defaults to false, so fragments that do not implement the listener hide the edit action.
		try {
			canEditPageTitle = ((PlaceDetailTitleEditListener) fragment).canEditTitle();
		} catch (ClassCastException e) {
			TwLog.w(PlaceDetailActivity.class,
					"Fragment " + fragment + " doesn't implement PlaceDetailTitleEditListener interface, hiding title edit UI");
		}

		mTitleEditMenuItem.setVisible(canEditPageTitle);
	}

	@Override
	public void onColorLoaded(PlaceDetailItem placeItem, int color) {
		if (!isCurrentPage(placeItem)) {
			return;
		}

		setPrimaryColor(color);
	}

	@Override
	public void onTitleLoaded(PlaceDetailItem placeItem, String title) {
		if (!isCurrentPage(placeItem)) {
			return;
		}

		setupEditActionItem();

		mTitleView.setText(title);
		setTitle(title);
	}

	private boolean isCurrentPage(PlaceDetailItem item) {
		// indexOf uses equals. An item not in the list gives -1, which never matches a valid
		// selected index, so callbacks from other pages are ignored.
		return mItems != null && mSelectedIndex == mItems.indexOf(item);
	}

	public static Intent newPlaceDetailIntent(Context context, Guide guide, ServerSideChapter parentChapter,
			PlaceList parentPlaceList, List<? extends PlaceDetailItem> itemList, int indexToOpen, int primaryColor,
			boolean isLimitedMode) {

		return getIntent(context, guide, parentPlaceList, parentChapter, itemList, indexToOpen, primaryColor,
				isLimitedMode);
	}

	public static Intent newPlaceDetailIntent(Context context, Guide guide, PlaceList parentPlaceList,
			List<? extends PlaceDetailItem> itemList, int indexToOpen, int primaryColor, boolean isLimitedMode) {

		return getIntent(context, guide, parentPlaceList, null, itemList, indexToOpen, primaryColor, isLimitedMode);
	}

	public static Intent newPlaceDetailIntent(Context context, Guide guide, PlaceList parentPlaceList,
			List<? extends PlaceDetailItem> itemList, int indexToOpen, int primaryColor) {

		return getIntent(context, guide, parentPlaceList, null, itemList, indexToOpen, primaryColor, false);
	}

	private static Intent getIntent(Context context, Guide guide, PlaceList parentPlaceList,
			ServerSideChapter parentChapter, List<? extends PlaceDetailItem> itemList, int indexToOpen, int primaryColor,
			boolean isLimitedMode) {
		// Phones and other non-tablets get PlaceDetailActivityB when the resource flag is on;
		// otherwise this activity is used.
		boolean useNewScreen = DeviceInfo.getFormFactor() != FormFactor.TABLET
				&& context.getResources().getBoolean(R.bool.new_poi_detail_screen_enabled);

		Class<?> activityClass = useNewScreen
				? PlaceDetailActivityB.class
				: PlaceDetailActivity.class;

		Intent intent = new Intent(context, activityClass);

		// Stores the launching context's class name, which is read back as mCaller and by
		// wasLaunchedFromPoiDetail.
		intent.putExtra(KEY_CALLER, context.getClass().getSimpleName());

		intent.putExtra(KEY_GUIDE, guide);
		if (parentPlaceList != null) {
			intent.putExtra(KEY_PARENT_PLACE_LIST, parentPlaceList);
		}
		if (parentChapter != null) {
			intent.putExtra(KEY_PARENT_CHAPTER, parentChapter);
		}

		// Items are handed over via static fields instead of intent extras
		if (useNewScreen) {
			// The raw List cast lets any PlaceDetailItem list go into a new ArrayList. Later
			// changes to the caller's list therefore do not affect the copy.
			PlaceDetailActivityB.itemCache = new ArrayList<PlaceDetailItem<?>>((List) itemList);
		} else {
			sItems = new ArrayList<PlaceDetailItem<?>>((List) itemList);
		}

		intent.putExtra(KEY_SELECTED_INDEX, indexToOpen);
		// A colour of 0 is left out; the receiver's default of 0 gives the same result.
		if (primaryColor != 0) {
			intent.putExtra("KEY_PRIMARY_COLOR", primaryColor);
		}
		intent.putExtra(PlaceDetailActivity.KEY_LIMITED_MODE, isLimitedMode);

		return intent;
	}

	public static Tutorial newAddToTripOnPlaceDetailOpenTutorial(Guide guide) {
		// Shown at most twice in total, and only when the guide-ID display condition, given this
		// guide's ID and 1, is met.
		return TutorialBuilder.with(TUTORIAL_ID_ADD_TO_TRIP_ON_PLACE_DETAIL_OPEN)
				.setMessageResId(R.string.tutorial_message_add_to_trip)
				.setDismissButtonLabelResId(R.string.dialog_ok)
				.setDismissOnTapAnywhere(true)
				.setTotalMaxDisplayCount(2)
				.addDisplayCondition(new GuideIdTutorialDisplayCondition(guide.getGuideId(), 1))
				.build();
	}

	private void updatePageRestrictionOverlay(boolean visible) {
		if (mItems == null || mItems.isEmpty()) {
			return;
		}

		// Update the restriction overlay of the pages around the selected one
		int previousIndex = mSelectedIndex - 1;
		int nextIndex = mSelectedIndex + 1;
		int itemCount = mItems.size();
		// Visits the selected index and its neighbours; indices outside the list, such as -1 on
		// the first page, are skipped.
		for (int i = previousIndex; i <= nextIndex; i++) {
			if (i >= itemCount || i < 0) {
				continue;
			}

			AbstractFragment fragment = mAdapter.getFragment(i);
			if (fragment != null) {
				fragment.updatePreviewRestrictionOverlayVisibility(visible);
			}
		}

		// The info dialog opens only when overlays are being shown and the selected fragment is
		// attached.
		AbstractFragment fragment = mAdapter.getFragment(mSelectedIndex);
		if (visible && fragment != null && fragment.isAdded()) {
			fragment.showPreviewRestrictionInfoDialog(mGuide, true, false);
		}
	}

	/**
	 * Matches the simple class names that getIntent stores as the caller, for either screen
	 * variant.
	 */
	public static boolean wasLaunchedFromPoiDetail(String activityCallerName) {
		return PlaceDetailActivity.class.getSimpleName().equals(activityCallerName)
				|| PlaceDetailActivityB.class.getSimpleName().equals(activityCallerName);
	}

	/**
	 * Any purchase removes the overlays around the selected page; the event's guide is not
	 * checked.
	 */
	public void onEventMainThread(ItemPurchasedEvent event) {
		updatePageRestrictionOverlay(false);
	}

	public void onEventMainThread(GuideRestrictedEvent event) {
		// Restriction events for other guides are ignored.
		if (event.getGuideId() != mGuide.getGuideId()) {
			return;
		}

		updatePageRestrictionOverlay(true);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Clears the items only if the back press actually finishes the activity, not when a
		// fragment back stack consumed it.
		if (isFinishing()) {
			clearItems();
		}
	}

	private void restoreItems() {
		// Read-and-clear: the static slot holds the list only between a handover and the next
		// onCreate.
		mItems = sItems;
		sItems = null;
	}

	private void saveItems() {
		// Shares the same list object; it is not copied.
		sItems = mItems;
	}

	private void clearItems() {
		// Clears both references, so neither the static slot nor this instance keeps the list
		// after leaving.
		sItems = null;
		mItems = null;
	}
}
