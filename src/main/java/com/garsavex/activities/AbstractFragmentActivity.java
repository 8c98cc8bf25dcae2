/*
 * Base activity that the app's screens share: it sets up the resource locale, the navigation
 * drawer, the primary-colour theming of the app bar and status bar, and the network-status fan-out
 * to fragments. Lifecycle callbacks, back, up, search, key-up, new-intent and network changes are
 * forwarded to every attached AbstractFragment, and the first one that reports it handled the
 * event stops the rest. A scroll tracker hides or shows the registered header views as the main
 * scrollable view moves, and animates them by translation. Subclasses must call setContentView
 * before setSupportActionBar, because the drawer and toolbar wiring reads views that
 * setContentView looks up.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.dialogs.AlertDialogFragment;
import com.garsavex.activities.dialogs.DialogManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ColorManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.helpers.filtering.Predicate;
import com.garsavex.image.PhotoManager;
import com.garsavex.image.PhotoManagerInterface;
import com.garsavex.models.Language;
import com.garsavex.network.ConnectionListener;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.NetworkStatusListener;
import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.tutorial.Tutorial;
import com.garsavex.tutorial.TutorialOverlay;
import com.garsavex.tutorial.TutorialOverlayListener;
import com.garsavex.tutorial.TutorialOverlayProvider;
import com.garsavex.tutorial.TutorialOverlayProviderFactory;
import com.garsavex.view.AbsListViewScrollDetector;
import com.garsavex.view.RecyclerViewScrollDetector;
import com.garsavex.view.ViewTreeScrollDetector;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import uk.co.deanwild.materialshowcaseview.Target;
import uk.co.deanwild.materialshowcaseview.ViewTarget;

public abstract class AbstractFragmentActivity extends AppCompatActivity implements IActivity, NetworkStatusListener
{
	/**
	 * Bundle key for the primary colour; it is read from the saved state or the launching intent's
	 * extras in onCreate, and written back in onSaveInstanceState.
	 */
	public static final String KEY_PRIMARY_COLOR = "KEY_PRIMARY_COLOR";

	/**
	 * Divisors of the content area height that give the scroll distances for showing (1/10) and
	 * hiding (1/3) the headers; with a 1800 px content area, headers hide after 600 px of downward
	 * scroll and reappear after 180 px back up.
	 */
	protected static final int HEADER_VIEWS_SHOW_CONTENT_HEIGHT_THRESHOLD_DIVIDER = 10;
	protected static final int HEADER_VIEWS_HIDE_CONTENT_HEIGHT_THRESHOLD_DIVIDER = 3;
	protected static final int HEADER_VIEWS_ANIMATION_DURATION_MILLIS = 300;

	/**
	 * Last progress dialog opened by showWaitingDialog; it is kept after dismissal and is only
	 * compared against the dialog manager's current dialog.
	 */
	protected AlertDialogFragment mWaitingDialog;
	protected AppBarLayout appBarLayout;
	protected Toolbar appBarToolbar;
	protected CollapsingToolbarLayout collapsingToolbarLayout;
	/**
	 * The bundle passed to onCreate as received, so it is null on a fresh launch even though
	 * onCreate falls back to the intent extras for its own reads.
	 */
	public Bundle savedInstanceState;

	/**
	 * Primary, dark and accent colours; a value of 0 means "not resolved yet", and the getters
	 * then load it from the theme attributes.
	 */
	private boolean mRecreatedAfterConfigChange;
	private int mPrimaryColor;
	private int mPrimaryDarkColor;
	private int mAccentColor;
	/**
	 * Last network status seen, so that onNetworkStatusChanged can report both the previous and
	 * the new status.
	 */
	private NetworkManagerInterface.Status mOldStatus;
	private IDialogManager mDialogManager;
	private boolean mIsVisible;
	private NavigationDrawerFragment mNavigationDrawerFragment;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private TextView mNetworkSettingsOverlay;
	/**
	 * Overlays opened by showTutorialOverlay; the list and the provider are created lazily on
	 * first use.
	 */
	private List<TutorialOverlay> mTutorialOverlays;
	private TutorialOverlayProvider mTutorialOverlayProvider;
	private View mMainScrollableView;

	/**
	 * Created once and then retargeted, for scrollable views that are neither AbsListView nor
	 * RecyclerView.
	 */
	private ViewTreeScrollDetector mViewTreeScrollDetector;
	private boolean mAreHeaderViewsVisible;
	/**
	 * Signed running total of scroll deltas in one direction; it is reset when the direction flips
	 * and whenever the header visibility changes.
	 */
	private float mAccumulatedScrollY;
	private float mHeaderHideThreshold;
	private float mHeaderShowThreshold;
	private int mHeaderViewsHeight;
	private boolean mHasSingleLineNavigation;
	/**
	 * Views that slide out and back in with scrolling; HeaderViewEntry equality is by view only,
	 * so each view appears at most once.
	 */
	private List<HeaderViewEntry> mHeaderViews;

	static final int DRAWER_HIDE_DELAY = 500;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;

		// Run first so that getLanguage below already reflects any language that the launching
		// intent forces.
		LanguageManager.getInstance().setIntentForcedLanguage(getIntent());

			// Compares the configuration's current language with the app language and, when they
			// differ, writes the app language's locale into the resources before any layout is
			// inflated.
			Locale localLocale = getResources().getConfiguration().locale;
			Language acceptedLanguage = getLanguage();

			// Overrides the resource locale when the lowercased language code of the current locale
			// does not map to the accepted app language.
			if (Language.nullableValueOf(localLocale.getLanguage().toLowerCase(localLocale)) != acceptedLanguage) {
				Configuration config = new Configuration(getResources().getConfiguration());
				config.locale = acceptedLanguage.getLocale();
				getResources().updateConfiguration(config, getResources().getDisplayMetrics());
			}

		// True whenever the system handed back a saved state, whatever the reason for the
		// recreation.
		mRecreatedAfterConfigChange = savedInstanceState != null;

		TwLog.i(getClass(),  "AbstractFragmentActivity: " + this + "; launched from: " + getIntent().getStringExtra(KEY_ACTIVITY_LAUNCHED_FROM));

		Bundle extras = getIntent().getExtras();

		// From here on the local parameter falls back to the intent extras, or to an empty bundle,
		// so a colour passed by the launching activity applies on first launch.
		if (savedInstanceState == null)
		{
			if (extras != null)
			{
				savedInstanceState = extras;
			}
			else
			{
				savedInstanceState = new Bundle();
			}
		}

		// A stored or passed -1 means none was given, and the theme colour is used; at this point
		// no views exist, so only the status bar and the task entry are coloured, and
		// setContentView applies the colour again.
		int primaryColor = savedInstanceState.getInt(KEY_PRIMARY_COLOR, -1);
		setPrimaryColor(primaryColor == -1 ? getPrimaryColor() : primaryColor);

		mOldStatus = getNetworkManager().getStatus();
		mDialogManager = DialogManager.newInstance(getSupportFragmentManager(), this);
		int contentAreaHeight = ViewHelper.getContentAreaHeight(getResources());
		// Integer division happens before the result is stored as a float, so fractions of a pixel
		// are dropped.
		mHeaderHideThreshold = contentAreaHeight / HEADER_VIEWS_HIDE_CONTENT_HEIGHT_THRESHOLD_DIVIDER;
		mHeaderShowThreshold = contentAreaHeight / HEADER_VIEWS_SHOW_CONTENT_HEIGHT_THRESHOLD_DIVIDER;
		mHeaderViews = new ArrayList<>();
		mAreHeaderViewsVisible = true;
	}

	@SuppressWarnings({"JavadocReference", "deprecation"})
	@CallSuper
	@Override
	public void setContentView(@LayoutRes int layoutResId)
	{
		// Each lookup below depends on the inflated layout; any view may be missing, and later
		// code checks each one for null.
		super.setContentView(layoutResId);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.NavigationDrawer);

		boolean shouldShowNavigationDrawer = shouldShowNavigationDrawer();

		// Searches the content tree for the first CollapsingToolbarLayout; the app bar is taken
		// only when its direct parent is an AppBarLayout.
		this.collapsingToolbarLayout = (CollapsingToolbarLayout) ViewHelper.findViewByPredicate(
				new Predicate<View>()
				{
					@Override
					public boolean apply(View view)
					{
						return view instanceof CollapsingToolbarLayout;

					}
				}, (ViewGroup) findViewById(android.R.id.content)
		);

		if (collapsingToolbarLayout != null && collapsingToolbarLayout.getParent() instanceof AppBarLayout)
		{
			appBarLayout = (AppBarLayout) collapsingToolbarLayout.getParent();
		}

		// With the drawer disabled by the subclass it is locked closed, so it cannot be swiped
		// open even though the layout contains it.
		if (mDrawerLayout != null)
		{
			mDrawerLayout.setStatusBarBackgroundColor(mPrimaryColor);

			if (shouldShowNavigationDrawer)
			{
				mDrawerLayout.setDrawerShadow(R.drawable.bg_edge_shadow_start_to_end, Gravity.START);
			}
			else
			{
				mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
		}

		// Closes the drawer 500 ms after an item is tapped; the runnable checks the field again
		// because it runs later, possibly after teardown.
		if (shouldShowNavigationDrawer && mNavigationDrawerFragment != null && mDrawerLayout != null)
		{
			mNavigationDrawerFragment.setOnItemClickListener(new NavigationDrawerFragment.OnNavigationItemClickListener()
			{
				@Override
				public void onItemClick(NavigationItem id)
				{
					mDrawerLayout.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							if (mDrawerLayout == null)
							{
								return;
							}

							mDrawerLayout.closeDrawers();
						}
					}, DRAWER_HIDE_DELAY);
				}

			});
		}

		// Reapplied now that the collapsing toolbar and drawer views are known, so the app bar and
		// status bar get coloured.
		setPrimaryColor(getPrimaryColor());
	}

	/**
	 * Stores the toolbar and installs one of two drawer listeners; it reads mDrawerLayout, which
	 * only setContentView sets, so the order of those calls matters.
	 */
	@Override
	public void setSupportActionBar(@Nullable Toolbar toolbar)
	{
		super.setSupportActionBar(toolbar);

		appBarToolbar = toolbar;

		if (!shouldShowNavigationDrawer() || mDrawerLayout == null)
		{
			return;
		}

		// The toggle variant also animates the hamburger icon and, on open, brings the headers
		// back into view; both variants hide the keyboard on open and forward every drawer event
		// to the navigation fragment.
		if (shouldShowDrawerToggle())
		{
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name)
			{
				@Override
				public void onDrawerOpened(View drawerView)
				{
					super.onDrawerOpened(drawerView);
					showHeaders(true);
					hideSoftTouchKeyboard(getCurrentFocus());
					mNavigationDrawerFragment.onDrawerOpened(drawerView);
				}

				@Override
				public void onDrawerClosed(View drawerView)
				{
					super.onDrawerClosed(drawerView);
					mNavigationDrawerFragment.onDrawerClosed(drawerView);
				}

				@Override
				public void onDrawerSlide(View drawerView, float slideOffset)
				{
					super.onDrawerSlide(drawerView, slideOffset);
					mNavigationDrawerFragment.onDrawerSlide(drawerView, slideOffset);
				}

				@Override
				public void onDrawerStateChanged(int newState)
				{
					super.onDrawerStateChanged(newState);
					mNavigationDrawerFragment.onDrawerStateChanged(newState);
				}
			};

			// Only the toggle path sets mDrawerToggle, which onPostCreate, onConfigurationChanged
			// and onOptionsItemSelected then consult.
			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
		else
		{
			mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
			{
				@Override public void onDrawerSlide(View drawerView, float slideOffset)
				{
					mNavigationDrawerFragment.onDrawerSlide(drawerView, slideOffset);
				}

				@Override public void onDrawerOpened(View drawerView)
				{
					hideSoftTouchKeyboard(getCurrentFocus());
					mNavigationDrawerFragment.onDrawerOpened(drawerView);
				}

				@Override public void onDrawerClosed(View drawerView)
				{
					mNavigationDrawerFragment.onDrawerClosed(drawerView);
				}

				@Override public void onDrawerStateChanged(int newState)
				{
					mNavigationDrawerFragment.onDrawerStateChanged(newState);
				}
			});
		}
	}

	/**
	 * Syncing after restore makes the toggle icon match whether the drawer is open.
	 */
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		if (mDrawerToggle != null)
		{
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if (mDrawerToggle != null)
		{
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Saves the live colour so that a recreated activity picks it up in onCreate instead of
		// the theme default.
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_PRIMARY_COLOR, mPrimaryColor);
	}

	@CallSuper
	@Override
	protected void onDestroy()
	{
		// Teardown runs before super: tutorial overlays are dismissed and destroyed, scroll
		// listeners are detached from the main scrollable view, and the keyboard is hidden.
		mNetworkSettingsOverlay = null;
		mHeaderViews.clear();
		removeTutorialOverlays(true);
		disableNavigationAutoHide();
		hideSoftTouchKeyboard(null);

		super.onDestroy();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mIsVisible = true;
		AnalyticsManager.getInstance().onActivityStart(this);

		if (mNavigationDrawerFragment != null)
		{
			mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
		}

		updateNetworkSettingsOverlay();
	}

	/**
	 * Shows a developer-only banner over the window with the API server URL and partner IDs, or
	 * removes it when developer options or the overlay preference are off; onStart calls it each
	 * time the activity becomes visible.
	 */
	@SuppressLint("SetTextI18n")
	public void updateNetworkSettingsOverlay()
	{
		ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
		UserSharedPreferences preferences = DataController.getInstance().getUserSharedPreferences();

		if (!preferences.areDeveloperOptionsEnabled() || !preferences.showNetworkSettingsOverlay())
		{
			if (mNetworkSettingsOverlay != null)
			{
				decorView.removeView(mNetworkSettingsOverlay);
				mNetworkSettingsOverlay = null;
			}

			return;
		}

		ApiManager apiManager = ApiManager.getInstance();

		// The banner is added once and then only re-texted; its top margin is set in a post()
		// because the layout params are assigned only after it has been attached.
		if (mNetworkSettingsOverlay == null)
		{
			mNetworkSettingsOverlay = (TextView) getLayoutInflater().inflate(R.layout.network_settings_overlay, decorView, false);
			decorView.addView(mNetworkSettingsOverlay);

			mNetworkSettingsOverlay.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (mNetworkSettingsOverlay == null)
					{
						return;
					}

					ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mNetworkSettingsOverlay.getLayoutParams();

					if (params == null)
					{
						return;
					}

					params.setMargins(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
					mNetworkSettingsOverlay.setLayoutParams(params);
				}
			});
		}

		URL defaultApiServerUrl = apiManager.getDefaultApiRequestServerUrl();
		String defaultPartnerId = apiManager.getDefaultApiPartnerId();
		String defaultUpSellPartnerId = apiManager.getDefaultApiUpSellPartnerId();

		URL currentApiServerUrl = apiManager.getApiRequestServerUrl();
		String currentPartnerId = apiManager.getApiPartnerId();
		String currentUpSellPartnerId = apiManager.getApiUpSellPartnerId();

		// Green means the server URL, the partner ID, the up-sell partner ID and the custom
		// request parameters all match their defaults; any difference turns the text red.
		boolean useDefaultConfiguration =
				currentApiServerUrl.equals(defaultApiServerUrl) && currentPartnerId.equals(defaultPartnerId) &&
						currentUpSellPartnerId.equals(defaultUpSellPartnerId) && preferences.getCustomRequestParams().isEmpty();

		String currentUpSellId = currentUpSellPartnerId.isEmpty() ? "N/A" :  currentUpSellPartnerId;
		mNetworkSettingsOverlay.setText(currentApiServerUrl + " :: partner ID = " + currentPartnerId +
				" :: up-sell partner ID = " + currentUpSellId);
		mNetworkSettingsOverlay.setTextColor(ContextCompat.getColor(this, useDefaultConfiguration ?
				R.color.garsavex_grass_green : R.color.garsavex_fire_engine_red));
	}

	@Override
	protected void onStop()
	{
		mIsVisible = false;
		AnalyticsManager.getInstance().onActivityStop(this);

		super.onStop();
	}

	/**
	 * Updates getIntent so later reads of the extras (such as the launched-from name) see the new
	 * intent, then passes the new extras to each fragment.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);

		for (AbstractFragment abstractFragment : safeGetAbstractFragments())
		{
			abstractFragment.onNewIntent(intent.getExtras());
		}
	}

	/**
	 * The fragments are asked in the fragment manager's order, and the first one that returns true
	 * consumes the search request.
	 */
	@Override
	public boolean onSearchRequested()
	{
		for (AbstractFragment abstractFragment : safeGetAbstractFragments())
		{
			if (abstractFragment.onSearchRequested())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Back is consumed, in this order, by visible tutorial overlays, an open drawer, then any
	 * fragment; only when none of them consume it is the app-close analytics event sent, and only
	 * when this is the task's root.
	 */
	@SuppressWarnings({"JavadocReference", "deprecation"})
	@CallSuper
	@Override
	public void onBackPressed()
	{
		if (removeTutorialOverlays(false))
		{
			return;
		}

		if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START))
		{
			mDrawerLayout.closeDrawer(Gravity.START);
			return;
		}

		for (AbstractFragment abstractFragment : safeGetAbstractFragments())
		{
			if (abstractFragment.onBackPressed())
			{
				return;
			}
		}

		if (isTaskRoot())
		{
			AnalyticsManager.getInstance().onAppClose(getActivity());
		}

		super.onBackPressed();
	}

	/**
	 * Always reports up as handled: when no fragment takes it and the framework cannot navigate
	 * up, the activity simply finishes.
	 */
	@Override
	public boolean onSupportNavigateUp()
	{
		for (AbstractFragment abstractFragment : safeGetAbstractFragments())
		{
			if (abstractFragment.onNavigateUp())
			{
				return true;
			}
		}

		if (!super.onSupportNavigateUp())
		{
			finish();
		}

		return true;
	}

	/**
	 * Filters the fragment manager's list down to AbstractFragments into a new list, so callers
	 * can iterate while fragments change; a null list from the manager gives an empty result.
	 */
	protected List<AbstractFragment> safeGetAbstractFragments()
	{
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();

		if (fragmentList == null)
		{
			return Collections.emptyList();
		}

		List<AbstractFragment> result = new ArrayList<>(fragmentList.size());

		for (Fragment fragment : fragmentList)
		{
			if (!(fragment instanceof AbstractFragment))
			{
				continue;
			}

			AbstractFragment  abstractFragment = (AbstractFragment) fragment;
			result.add(abstractFragment);
		}

		return result;
	}

	/**
	 * The network status listener is registered only between onResume and onPause, so status
	 * changes while paused are not delivered; mOldStatus then still holds the status from before
	 * the pause.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		updateTaskSwitcherEntry();
		getNetworkManager().addStatusListener(this);

		AnalyticsManager.getInstance().onActivityResume(this);
	}

	@Override
	protected void onPause()
	{
		getNetworkManager().removeStatusListener(this);
			AnalyticsManager.getInstance().onActivityPause(this);
		super.onPause();
	}

	/**
	 * The drawer toggle gets the first chance at the item; the home button then goes to
	 * onSupportNavigateUp, and every other item goes to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item))
		{
			return true;
		}

		if (item.getItemId() != android.R.id.home)
		{
			return super.onOptionsItemSelected(item);
		}

		onSupportNavigateUp();
		return true;
	}

	/**
	 * Hands the request to the shared NetworkManager and returns the id it assigns, which callers
	 * can use to refer to the request later.
	 */
	protected <T extends Response> int getAsync(Request<T> request, ConnectionListener<T> listener)
	{
		NetworkManager networkManager = getNetworkManager();
		int requestId = networkManager.executeAsync(request, listener);

		return requestId;
	}

	public NetworkManager getNetworkManager()
	{
		return NetworkManager.getInstance();
	}

	public PhotoManagerInterface getPhotoManager()
	{
		return PhotoManager.getInstance();
	}

	@Override
	public Language getLanguage()
	{
		return LanguageManager.getInstance().getAppLanguage();
	}

	/**
	 * The network manager may call back on any thread, so dispatch moves to the UI thread;
	 * mOldStatus is updated only after the fragments have been told, so they receive the previous
	 * status.
	 */
	@Override
	public void onStatusChanged(final NetworkManagerInterface.Status status)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				onNetworkStatusChanged(mOldStatus, status);
				mOldStatus = status;
			}
		});
	}

	@Override
	public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus)
	{
		for (AbstractFragment abstractFragment : safeGetAbstractFragments())
		{
			TwLog.v(getClass(), "DDEBUG calling onActivityResult on " + abstractFragment);
			abstractFragment.onNetworkStatusChanged(oldStatus, newStatus);
		}
	}

	/**
	 * With a null view, the focused view is used; if nothing has focus, nothing happens. Focus is
	 * cleared so that the keyboard is not reopened.
	 */
	public void hideSoftTouchKeyboard(View v)
	{
		if (v == null)
		{
			v = getCurrentFocus();
		}

		if (v != null)
		{
			v.clearFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Requests focus first, because the input method shows the keyboard only for the focused view.
	 */
	public void showSoftTouchKeyboard(View v)
	{
		if (v == null)
		{
			return;
		}

		v.requestFocus();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
	}

	@Override
	public IDialogManager getDialogManager()
	{
		return mDialogManager;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		TwLog.i(getClass(), "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
	}

	/**
	 * Pushes the title to the action bar, to the collapsing toolbar (which draws its own title)
	 * and to the recent-apps entry.
	 */
	@CallSuper
	@Override
	public void setTitle(CharSequence title)
	{
		super.setTitle(title);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setTitle(title);
		}

		if (collapsingToolbarLayout != null)
		{
			collapsingToolbarLayout.setTitle(title);
		}

		updateTaskSwitcherEntry();
	}

	@Override
	public void setTitle(int titleId)
	{
		setTitle(getString(titleId));
	}

	public void setSubtitle(CharSequence subtitle)
	{
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setSubtitle(subtitle);
		}
	}

	public void setSubtitle(int subtitleId)
	{
		setSubtitle(getString(subtitleId));
	}

	/**
	 * Stores the colour, then derives the dark and accent shades from it; the app bar treatment
	 * depends on the hooks isExpandedCollapsingAppBarOpaque and getCollapsedAppBarOpacity.
	 */
	@SuppressWarnings({"JavadocReference", "deprecation"})
	@CallSuper
	public void setPrimaryColor(int color)
	{
		mPrimaryColor = color;
		updateTaskSwitcherEntry();

		ActionBar actionBar = getSupportActionBar();

		if (shouldApplyPrimaryColorToAppBar() && (collapsingToolbarLayout != null || actionBar != null))
		{
			// An opaque collapsing bar paints both its background and its scrim; otherwise only
			// the scrims are set, with alpha from getCollapsedAppBarOpacity, leaving the expanded
			// background to the layout.
			if(collapsingToolbarLayout != null){
				if(isExpandedCollapsingAppBarOpaque()){
					collapsingToolbarLayout.setBackgroundColor(color);
					collapsingToolbarLayout.setContentScrimColor(color);
				} else {
					int semiTransparentColor = ColorManager.getWithAlpha(color, getCollapsedAppBarOpacity());
					collapsingToolbarLayout.setContentScrimColor(semiTransparentColor);
					collapsingToolbarLayout.setStatusBarScrimColor(semiTransparentColor);
				}

			} else {
				actionBar.setBackgroundDrawable(new ColorDrawable(color));
			}
		}

		// Derived after the app bar is painted; getPrimaryDarkColor and getAccentColor return
		// these unless they come out as 0.
		mPrimaryDarkColor = ColorManager.getDark(mPrimaryColor);
		mAccentColor = ColorManager.getAccent(mPrimaryColor);

		// With a drawer, the window's status bar is made transparent and the drawer paints a
		// brightened primary behind it; without a drawer or a collapsing toolbar, the window gets
		// the dark shade directly. With a collapsing toolbar neither branch runs.
		if (collapsingToolbarLayout == null && mDrawerLayout != null)
		{
			setStatusBarColor(Color.TRANSPARENT);
			mDrawerLayout.setStatusBarBackgroundColor(ColorManager.getWithValue(mPrimaryColor, 1.4f));
		}

		if (collapsingToolbarLayout == null && mDrawerLayout == null)
		{
			setStatusBarColor(mPrimaryDarkColor);
		}
	}

	/**
	 * Task descriptions exist only from Lollipop on; the recent-apps card shows the current title
	 * and the primary colour, with no icon.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void updateTaskSwitcherEntry()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return;
		}

		setTaskDescription(new ActivityManager.TaskDescription(getTitle().toString(), null, getPrimaryColor()));
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP) public void setStatusBarColor(int color)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			return;
		}
		getWindow().setStatusBarColor(color);
	}

	/**
	 * Lazily resolves colorPrimary from the theme whenever the stored value is 0, so a colour of
	 * exactly 0 cannot be kept and is always replaced by the theme's.
	 */
	public int getPrimaryColor()
	{
		if (mPrimaryColor == 0)
		{
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
			mPrimaryColor = tv.data;
		}
		return mPrimaryColor;
	}

	public int getPrimaryDarkColor()
	{
		if (mPrimaryDarkColor == 0)
		{
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorPrimaryDark, tv, true);
			mPrimaryDarkColor = tv.data;
		}
		return mPrimaryDarkColor;
	}

	public int getAccentColor()
	{
		if (mAccentColor == 0)
		{
			TypedValue tv = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorAccent, tv, true);
			mAccentColor = tv.data;
		}
		return mAccentColor;
	}

	/**
	 * trackHeight decides whether the view counts toward the header height; if the view is already
	 * registered, the first entry is kept and its flag is unchanged.
	 */
	protected void registerHeaderView(View view, boolean trackHeight)
	{
		HeaderViewEntry headerViewEntry = new HeaderViewEntry(view, trackHeight);

		if (mHeaderViews.contains(headerViewEntry))
		{
			return;
		}

		mHeaderViews.add(headerViewEntry);
	}

	protected void unregisterHeaderView(View view)
	{
		mHeaderViews.remove(new HeaderViewEntry(view, false)); // No matter what, equals() is overridden to check only the views equality
	}

	/**
	 * deltaY > 0 builds toward showing and deltaY < 0 toward hiding; with a hide threshold of 600,
	 * three deltas of -200 reach -600, which is not above -600, so the headers hide. After that,
	 * +100 resets the total (opposite sign) and then adds, and a second +100 reaches 200, which
	 * passes a show threshold of 180.
	 */
	public void onMainScrollableViewScrolled(float deltaY)
	{
		// signum of a zero total differs from any non-zero delta, so the reset is then harmless; a
		// zero delta never resets.
		if (deltaY != 0 && Math.signum(mAccumulatedScrollY) != Math.signum(deltaY))
		{
			mAccumulatedScrollY = 0;
		}

		mAccumulatedScrollY += deltaY;

		if (deltaY > 0 && !mAreHeaderViewsVisible)
		{
			if (mAccumulatedScrollY < mHeaderShowThreshold)
			{
				return;
			}

			showHeaders(true);
		}
		else if (deltaY < 0 && mAreHeaderViewsVisible)
		{
			if (mAccumulatedScrollY > -mHeaderHideThreshold)
			{
				return;
			}

			showHeaders(false);
		}
	}

	/**
	 * Enables auto-hide for the pager's current page after the next layout pass, when the page's
	 * scrollable view exists, and only if that page is an AbstractFragment that asks for it.
	 */
	protected void enableInitialAutoHideForFragmentViewPager(final ViewPager viewPager)
	{
		if (viewPager == null || viewPager.getAdapter() == null)
		{
			return;
		}

		PagerAdapter adapter = viewPager.getAdapter();

		if (adapter.getCount() == 0)
		{
			return;
		}

		boolean isFragmentPagerAdapter = adapter instanceof FragmentPagerAdapter;
		boolean isFragmentStatePagerAdapter = adapter instanceof FragmentStatePagerAdapter;

		if (!isFragmentPagerAdapter && !isFragmentStatePagerAdapter)
		{
			return;
		}

		int position = viewPager.getCurrentItem();
		final Fragment item;

		if (isFragmentPagerAdapter)
		{
			item = ((FragmentPagerAdapter) adapter).getItem(position);
		}
		else
		{
			item = ((FragmentStatePagerAdapter) adapter).getItem(position);
		}

		if (!(item instanceof AbstractFragment))
		{
			return;
		}

		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override public void onGlobalLayout()
			{
				// The listener removes itself first, so this runs once per call.
				viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

				final AbstractFragment abstractFragment = (AbstractFragment) item;
				View scrollableView = abstractFragment.getMainScrollableView();

				if (scrollableView != null && abstractFragment.shouldAutoHideNavigationBar())
				{
					enableNavigationAutoHide(scrollableView);
				}
			}
		});
	}

	/**
	 * Makes scrollableView drive header hiding; it does nothing for short single-line headers, and
	 * nothing when the view is already the target, and otherwise detaches the previous target
	 * first.
	 */
	protected void enableNavigationAutoHide(View scrollableView)
	{
		if (hasSingleLineNavigation())
		{
			return;
		}

		if (mMainScrollableView != null && mMainScrollableView.equals(scrollableView))
		{
			return;
		}

		disableNavigationAutoHide();

		mMainScrollableView = scrollableView;

		// Picks a detector by view type; lists and recycler views take a scroll listener,
		// replacing any already set, while other views are watched through the view tree.
		if (mMainScrollableView instanceof AbsListView)
		{
			AbsListViewScrollDetector absListViewScrollDetector =
					new AbsListViewScrollDetector(new AbsListViewScrollDetector.AbsListViewScrollListener()
					{
						@Override
						public void onScroll(AbsListView view, float dX, float dY)
						{
							onMainScrollableViewScrolled(dX);
						}
					});

			((AbsListView) mMainScrollableView).setOnScrollListener(absListViewScrollDetector);
		}
		else if (scrollableView instanceof RecyclerView)
		{
			RecyclerViewScrollDetector recyclerViewScrollDetector =
					new RecyclerViewScrollDetector(new RecyclerViewScrollDetector.RecyclerViewScrollListener()
					{
						@Override
						public void onScroll(RecyclerView recyclerView, float dX, float dY)
						{
							onMainScrollableViewScrolled(dX);
						}
					});

			((RecyclerView) scrollableView).setOnScrollListener(recyclerViewScrollDetector);
		}
		else
		{
			// Reused across targets; disableNavigationAutoHide calls it for this branch and relies
			// on it having been created here.
			if (mViewTreeScrollDetector == null)
			{
				mViewTreeScrollDetector = new ViewTreeScrollDetector(new ViewTreeScrollDetector.ViewTreeScrollListener()
				{
					@Override
					public void onScrollChanged(View view, float dX, float dY)
					{
						onMainScrollableViewScrolled(dX);
					}
				});
			}

			mViewTreeScrollDetector.setTargetView(scrollableView);
		}
	}

	/**
	 * Headers count as single-line when their measured span is positive and at most one app bar
	 * plus the navigation elevation; the result is cached only after a non-zero height has been
	 * measured, so it is recomputed until the headers have been laid out.
	 */
	private boolean hasSingleLineNavigation()
	{
		if (mHeaderViewsHeight == 0)
		{
			int threshold = getResources().getDimensionPixelSize(R.dimen.app_bar_height) + getResources().getDimensionPixelSize(R.dimen.elevation_navigation_layer);
			calculateHeaderViewsHeight();
			mHasSingleLineNavigation = mHeaderViewsHeight > 0 && mHeaderViewsHeight <= threshold;
		}

		return mHasSingleLineNavigation;
	}

	public final int getHeaderViewsHeight()
	{
		return calculateHeaderViewsHeight();
	}

	/**
	 * Returns the vertical span from the highest top to the lowest bottom of the height-tracked
	 * headers' on-screen rectangles; headers at 0–168 and 168–300 give 300. When none count or the
	 * span is not positive, it returns the action bar height (or 0) but leaves mHeaderViewsHeight
	 * at the measured value.
	 */
	private int calculateHeaderViewsHeight()
	{
		mHeaderViewsHeight = 0;

		int topmost = Integer.MAX_VALUE;
		int bottommost = Integer.MIN_VALUE;
		boolean bottomMostInitialized = false;
		Rect rect = new Rect();

		for (HeaderViewEntry headerViewEntry : mHeaderViews)
		{
			if (!headerViewEntry.shouldCountHeight())
			{
				continue;
			}

			View headerView = headerViewEntry.getView();
			headerView.getGlobalVisibleRect(rect);
			topmost = Math.min(topmost, rect.top);
			bottommost = Math.max(bottommost, rect.bottom);
			bottomMostInitialized = true;
		}

		mHeaderViewsHeight = bottomMostInitialized ? bottommost - topmost : 0;

		if (mHeaderViewsHeight <= 0)
		{
			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null)
			{
				int actionBarHeight = actionBar.getHeight();

				return actionBarHeight;
			}

			return 0;
		}

		return mHeaderViewsHeight;
	}

	/**
	 * Detaches the listener that enableNavigationAutoHide installed, matching its three cases, and
	 * clears the target so it can be enabled again.
	 */
	protected void disableNavigationAutoHide()
	{
		if (mMainScrollableView == null)
		{
			return;
		}

		if (mMainScrollableView instanceof AbsListView)
		{
			((AbsListView) mMainScrollableView).setOnScrollListener(null);
		}
		else if (mMainScrollableView instanceof RecyclerView)
		{
			((RecyclerView) mMainScrollableView).setOnScrollListener(null);
		}
		else
		{
			mViewTreeScrollDetector.removeFromViewTreeObserver();
		}

		mMainScrollableView = null;
	}

	protected boolean areHeadersVisible()
	{
		return mAreHeaderViewsVisible;
	}

	/**
	 * No-op when nothing changes; otherwise it animates every registered header and resets the
	 * scroll total, so the next change needs a full threshold again.
	 */
	protected void showHeaders(final boolean visible)
	{
		if (visible == mAreHeaderViewsVisible)
		{
			return;
		}

		mAreHeaderViewsVisible = visible;
		mAccumulatedScrollY = 0;

		for (HeaderViewEntry headerViewEntry : mHeaderViews)
		{
			View headerView = headerViewEntry.getView();

			if (visible)
			{
				headerView.animate().translationY(0).setDuration(HEADER_VIEWS_ANIMATION_DURATION_MILLIS).setInterpolator(new DecelerateInterpolator());
			}
			else
			{
				hideSoftTouchKeyboard(null);
				// Moving up by the view's bottom coordinate takes it fully above its parent's top
				// edge; the keyboard is hidden because a hidden header may contain the focused
				// field.
				headerView.animate().translationY(-headerView.getBottom()).setDuration(HEADER_VIEWS_ANIMATION_DURATION_MILLIS).setInterpolator(new DecelerateInterpolator());
			}
		}

		onHeadersVisibilityChanged(visible);
	}

	/**
	 * Hook called after each actual visibility change, once the animations have started.
	 */
	protected void onHeadersVisibilityChanged(boolean headersVisible)
	{
	}

	/**
	 * Each start-activity override tags the intent with this class's name, which the started
	 * activity reads through getLaunchedFromActivityName.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		appendLaunchedFromExtra(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		appendLaunchedFromExtra(intent);
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void startActivities(Intent[] intents)
	{
		if (intents != null)
		{
			for (Intent intent : intents)
			{
				appendLaunchedFromExtra(intent);
			}
		}

		super.startActivities(intents);
	}

	/**
	 * Returns null without showing anything when the waiting dialog is already the current one;
	 * otherwise it opens a progress dialog, with a cancel button only when cancellable and with
	 * the default title when the message is empty.
	 */
	public AlertDialogFragment showWaitingDialog(boolean cancellable, String message)
	{
		IDialogManager dialogManager = getDialogManager();

		if (mWaitingDialog != null && dialogManager.isCurrentDialog(mWaitingDialog))
		{
			return null;
		}

		mWaitingDialog = getDialogManager().showProgress(
				TextUtils.isEmpty(message) ? getString(R.string.dialog_wait_title) : message,
				getString(R.string.dialog_wait_text),
				-1,
				cancellable ? getString(R.string.dialog_cancel) : null,
				false);

		return mWaitingDialog;
	}

	public AlertDialogFragment showWaitingDialog(boolean cancellable)
	{
		return showWaitingDialog(cancellable, null);
	}

	public AlertDialogFragment showWaitingDialog()
	{
		return showWaitingDialog(false);
	}

	/**
	 * Dismisses only when the dialog manager is still showing the waiting dialog, so another
	 * dialog opened since then is left alone.
	 */
	public void dismissWaitingDialog()
	{
		IDialogManager dialogManager = getDialogManager();

		if (mWaitingDialog == null || !dialogManager.isCurrentDialog(mWaitingDialog))
		{
			return;
		}

		dialogManager.dismissDialog();
	}

	public void showGenericErrorToast()
	{
		Toast.makeText(getApplicationContext(), R.string.common_general_error, Toast.LENGTH_LONG).show();
	}

	protected void showGenericErrorToastOnUiThread()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				showGenericErrorToast();
			}
		});
	}

	/**
	 * Requires both an active connected network and a CONNECTED manager status; the alert appears
	 * only for a non-empty message, so passing an empty message turns this into a silent check.
	 */
	public boolean isInternetConnectionAvailable(String errorMessage)
	{
		NetworkManager networkManager = NetworkManager.getInstance();

		if (!networkManager.isActiveNetworkConnected() || networkManager.getStatus() != NetworkManagerInterface.Status.CONNECTED)
		{
			if (!StringUtils.isEmptyString(errorMessage))
			{
				showOfflineAlert(errorMessage);
			}

			return false;
		}

		return true;
	}

	/**
	 * An empty message falls back to the generic network error text.
	 */
	public void showOfflineAlert(String errorMessage)
	{
		getDialogManager().showInfo(
				getString(R.string.dialog_info_title),
				TextUtils.isEmpty(errorMessage) ? getString(R.string.common_network_error) : errorMessage);
	}

	/**
	 * Shows at most one overlay at a time, and silently ignores the request while one is visible.
	 */
	public final void showTutorialOverlay(Tutorial tutorial, Target target, int descriptionContainerViewId,
			TutorialOverlayListener listener)
	{
		if (isShowingTutorialOverlay())
		{
			return;
		}

		if (mTutorialOverlays == null)
		{
			mTutorialOverlays = new ArrayList<>();
		}

		if (mTutorialOverlayProvider == null)
		{
			mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
		}

		float[] hsv = new float[3];
		Color.colorToHSV(getPrimaryColor(), hsv);
		// Black (value 0), full brightness (value 1) and greys (saturation 0) use the
		// color_primary resource; any other primary uses its dark shade. Pure red has value 1 and
		// uses the resource, while 0x3F51B5 (value about 0.71, saturation about 0.65) uses the
		// dark shade.
		boolean colorIsNotDark = hsv[2] == 0 || hsv[2] == 1 || hsv[1] == 0;

		@ColorInt int overlayColor = colorIsNotDark ?
				ContextCompat.getColor(this, R.color.color_primary) : getPrimaryDarkColor();

		TutorialOverlay tutorialOverlay = mTutorialOverlayProvider.showTutorialOverlay(tutorial, target, this,
				overlayColor, -1, -1, descriptionContainerViewId, listener);

		mTutorialOverlays.add(tutorialOverlay);
	}

	public final void showTutorialOverlay(Tutorial tutorial, View forView, int descriptionContainerViewId,
			TutorialOverlayListener listener)
	{
		showTutorialOverlay(tutorial, new ViewTarget(forView), descriptionContainerViewId, listener);
	}

	public final void showTutorialOverlay(Tutorial tutorial, View forView, TutorialOverlayListener listener)
	{
		showTutorialOverlay(tutorial, forView, 0, listener);
	}

	/**
	 * Empties the list in every case; with showNext each overlay is also destroyed. The result
	 * reflects only the last overlay: true when it was dismissed (and destroyed, if asked), and
	 * false for an empty list.
	 */
	public final boolean removeTutorialOverlays(boolean showNext)
	{
		if (mTutorialOverlays == null)
		{
			return false;
		}

		ListIterator<TutorialOverlay> iter = mTutorialOverlays.listIterator();
		TutorialOverlay dismissedSuccessfully = null;

		while (iter.hasNext())
		{
			TutorialOverlay tutorialOverlay = iter.next();

			if (!tutorialOverlay.dismiss() || (showNext && !tutorialOverlay.destroy()))
			{
				tutorialOverlay = null;
			}

			iter.remove();
			dismissedSuccessfully = tutorialOverlay;
		}

		return dismissedSuccessfully != null;
	}

	/**
	 * Checks each overlay's own showing state, because entries stay in the list until
	 * removeTutorialOverlays runs.
	 */
	public final boolean isShowingTutorialOverlay()
	{
		if (mTutorialOverlays == null || mTutorialOverlays.isEmpty())
		{
			return false;
		}

		for (TutorialOverlay tutorialOverlay : mTutorialOverlays)
		{
			if (tutorialOverlay.isShowing())
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Both tutorial queries create the provider on demand, so they can run before any overlay has
	 * been shown.
	 */
	public final boolean wasTutorialDisplayed(Tutorial tutorial)
	{
		if (mTutorialOverlayProvider == null)
		{
			mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
		}

		return mTutorialOverlayProvider.getTutorialDisplayCountTracker().wasDisplayed(tutorial);
	}

	public final boolean shouldDisplayTutorial(Tutorial tutorial)
	{
		if (mTutorialOverlayProvider == null)
		{
			mTutorialOverlayProvider = TutorialOverlayProviderFactory.newDefaultProvider();
		}

		return mTutorialOverlayProvider.getTutorialDisplayCountTracker().shouldDisplay(tutorial);
	}

	/**
	 * Extra key shared by appendLaunchedFromExtra and getLaunchedFromActivityName; onCreate also
	 * logs it.
	 */
	String KEY_ACTIVITY_LAUNCHED_FROM = "LAUNCHED_FROM";

	@Override
	public final void appendLaunchedFromExtra(Intent intent)
	{
		intent.putExtra(KEY_ACTIVITY_LAUNCHED_FROM, getClass().getName());
	}

	@Override
	public final String getLaunchedFromActivityName()
	{
		return getIntent().getStringExtra(KEY_ACTIVITY_LAUNCHED_FROM);
	}

	/**
	 * Compares fully qualified class names; a null class, or an intent without the extra, gives
	 * false.
	 */
	@Override
	public boolean isLaunchedFrom(Class<? extends Activity> activityClass)
	{
		return activityClass != null && activityClass.getName().equals(getLaunchedFromActivityName());
	}

	protected boolean isVisible()
	{
		return mIsVisible;
	}

	public DrawerLayout getDrawerLayout()
	{
		return mDrawerLayout;
	}

	/**
	 * Alpha used for the collapsing toolbar's scrims when the expanded bar is not opaque; 1 means
	 * fully opaque.
	 */
	public float getCollapsedAppBarOpacity()
	{
		return 1;

	}
	/**
	 * Returning false leaves the app bar's own background untouched while the status bar is still
	 * coloured.
	 */
	protected boolean shouldApplyPrimaryColorToAppBar()
	{
		return true;
	}

	/**
	 * false keeps the plain drawer listener and no hamburger toggle; true makes
	 * setSupportActionBar build an ActionBarDrawerToggle on the toolbar.
	 */
	protected boolean shouldShowDrawerToggle()
	{
		return false;
	}

	// Return false for activities which don't have a drawer layout
	protected boolean shouldShowNavigationDrawer()
	{
		return true;
	}

	/**
	 * The item marked as selected in the drawer on each onStart; null means the subclass marks
	 * none.
	 */
	@SuppressWarnings("ReturnNull")
	protected NavigationItem getNavigationItem()
	{
		return null;
	}

	@Nullable
	public NavigationDrawerFragment getNavigationDrawerFragment()
	{
		return mNavigationDrawerFragment;
	}

	@Nullable
	protected ActionBarDrawerToggle getDrawerToggle()
	{
		return mDrawerToggle;
	}

	public boolean isRecreatedAfterConfigChange()
	{
		return mRecreatedAfterConfigChange;
	}

	/**
	 * Fragments see key-up events before the framework, and the first one that handles the event
	 * consumes it.
	 */
	@CallSuper
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		for (AbstractFragment abstractFragment : safeGetAbstractFragments())
		{
			if (abstractFragment.onKeyUp(keyCode, event))
			{
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	/**
	 * false means the collapsing bar uses semi-transparent scrims in setPrimaryColor instead of a
	 * solid background.
	 */
	public boolean isExpandedCollapsingAppBarOpaque(){
		return false;
	}

	/**
	 * Pairs a header view with its height-tracking flag; equality and hashing use only the view,
	 * so contains and remove match on the view no matter what flag is passed.
	 */
	private static final class HeaderViewEntry
	{
		private final View mView;
		private final boolean mCountHeight;

		private HeaderViewEntry(View view, boolean countHeight)
		{
			mView = view;
			mCountHeight = countHeight;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}

			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			final HeaderViewEntry that = (HeaderViewEntry) o;

			return !(mView != null ? !mView.equals(that.mView) : that.mView != null);
		}

		@Override
		public int hashCode()
		{
			return mView != null ? mView.hashCode() : 0;
		}

		public boolean shouldCountHeight()
		{
			return mCountHeight;
		}

		public View getView()
		{
			return mView;
		}
	}


}
