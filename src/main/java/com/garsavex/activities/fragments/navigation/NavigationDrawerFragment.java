package com.garsavex.activities.fragments.navigation;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garsavex.AppState;
import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.RestorePurchasesActivity;
import com.garsavex.activities.TermsAndConditionsActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.EditAccountActivity;
import com.garsavex.activities.account.UserAccountDecorationHelper;
import com.garsavex.activities.developer.DeveloperOptionsActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.adapters.NavigationDrawerAdapter;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.AppPrompter;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.OnDeveloperOptionsStateChangedTask;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.helpers.ViewHelper;
import com.garsavex.network.NetworkManagerInterface;
import com.garsavex.network.ServerConfig;
import com.garsavex.settings.SettingsActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Provides quick access to the main app features from the navigation drawer.
 * 
 * This fragment optionally also sets the selected (checked) item to reflect which screen is currently visible.
 * 
 * Preconditions: none
 * 
 * Fires events: none
 */
public class NavigationDrawerFragment extends AbstractFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, DrawerLayout.DrawerListener {

    private static final String NAVIGATION_DRAWER_SECTION_DIVIDER = "---";

    /**
     * Used for notifying when the user clicks on an item in the navigation drawer. This is only needed if the caller is
     * interested in the events.
     */
    public interface OnNavigationItemClickListener {
        void onItemClick(NavigationItem item);
    }

    private ListView mListView;
    private NavigationDrawerAdapter mAdapter;
    private OnNavigationItemClickListener mOnItemClickListener;
    private NavigationItem mSelectedItem; // optional, used to set the checked item in the list view

    // Account header + fields
    private View mAccountHeader;
    private ImageView mProfileImage;
    private View mAccountInfoContainer;
    private TextView mAccountName;
    private TextView mAccountEmail;
    private View mLoggedOutMessage;

    private Animation mPulseAnimation;

    //-- Public callback setters
    public void setOnItemClickListener(OnNavigationItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Setting the checked item will cause the corresponding row in the list view to be highlighted, providing visual
     * feedback about the currently selected item.
     */
    public void setSelectedItem(NavigationItem selectedItem) {
        // mListView is dereferenced here, so this must only be called between onCreateView and
        // onDestroyView.
        mSelectedItem = selectedItem;
        if (mSelectedItem == null) {
            mListView.clearChoices();
        } else {
            setSelectedItemChecked();
        }
    }

    //-- Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter belongs to the fragment, not the view, so it outlives view recreation and is
        // reattached in updateViews.
        mAdapter = new NavigationDrawerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setDividerHeight(0);
        mListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE); // lets setItemChecked show the selected screen
        mListView.setOnItemClickListener(this);

        // Registration is tied to the view lifecycle and paired with the unregister in
        // onDestroyView, because the handler touches views.
        EventBus.getDefault().register(this);

        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    /**
     * Runs on every resume and whenever developer options change, so each step must be safe to
     * repeat: the header is added once per view and the adapter is set once.
     */
    private void updateViews() {

        final NavigationDrawerConfig navigationDrawerConfig = getNavigationDrawerConfig();

        // Header
        if (navigationDrawerConfig.hasAccountSection() && mAccountHeader == null) {
            initializeAccountHeader();
            // Passing false makes the header row unselectable, so it never reaches onItemClick.
            // Clicks on it go through the header's own listener to onClick instead.
            mListView.addHeaderView(mAccountHeader, NavigationItem.LOGIN, false);
        }

        // From Lollipop on, add status bar padding at the top when there is no account section.

        if (!navigationDrawerConfig.hasAccountSection() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The padding equals the status bar height, so the first row starts below the status
            // bar.
            mListView.setPadding(0, ViewHelper.getStatusBarHeight(getResources()), 0, 0);
        }

        // List
        if (mListView.getAdapter() == null) {
            mListView.setAdapter(mAdapter);
        }

        // Divider indices refer to positions in the item list, so they are set together with the
        // data source before the single notify.
        mAdapter.setSectionDividerIndices(navigationDrawerConfig.getSectionDividerIndices());
        mAdapter.setDataSource(navigationDrawerConfig.getNavigationItems());
        mAdapter.notifyDataSetChanged();

        updateAccountHeader();
    }

    private void initializeAccountHeader() {
        mAccountHeader = getActivity().getLayoutInflater().inflate(R.layout.nav_drawer_account_header, mListView, false);
        mProfileImage = (ImageView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_ProfileImage);
        mAccountInfoContainer = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_AccountInfoContainer);
        mLoggedOutMessage = mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_LoggedOutMessage);
        mAccountName = (TextView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Name);
        mAccountEmail = (TextView) mAccountHeader.findViewById(R.id.NavigationDrawerAccountHeader_Email);
        mAccountHeader.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        // Unregistering comes first so that no event can reach updateViews after the view fields
        // are cleared.
        EventBus.getDefault().unregister(this);

        mListView = null;
        mAccountHeader = null;
        mProfileImage = null;
        mAccountInfoContainer = null;
        mAccountName = null;
        mAccountEmail = null;
        mLoggedOutMessage = null;
        mPulseAnimation = null;
        super.onDestroyView();
    }

    /**
     * The MainThread variant delivers on the UI thread, which is required because updateViews
     * touches the list and header views.
     */
    public void onEventMainThread(OnDeveloperOptionsStateChangedTask.DeveloperOptionsStateChangedEvent event) {
        updateViews();
    }

    //-- Item info
    private NavigationDrawerConfig getNavigationDrawerConfig() {
        // Without an override array, every enum value becomes a row, LOGIN included, and no
        // account header is shown. The account header is only possible when the override array
        // lists LOGIN.
        List<NavigationItem> items;
        List<Integer> sectionDividers = new ArrayList<>();
        boolean hasAccountSection = false;

        UserSharedPreferences userSharedPreferences = DataController.getInstance().getUserSharedPreferences();

        // Resolve the top level items to display in the navigation drawer either using the defaults (defined in the
        // NavigationItem class) or the overridden value from the resources.
        String[] overrideItems = getResources().getStringArray(R.array.override_top_level_navigation_drawer_items);

        if (overrideItems != null && overrideItems.length > 0) {
            // The extra slot leaves room for DEVELOPER_OPTIONS, which may be appended below.
            items = new ArrayList<>(overrideItems.length + 1);
            NavigationItem previousItem = null;
            for (int i = 0; i < overrideItems.length; i++) {
                String overrideItem = overrideItems[i];
                if (NAVIGATION_DRAWER_SECTION_DIVIDER.equals(overrideItem)) {
                    // A divider goes before the next item added to the list.
                    int dividerIndex = items.size();
                    sectionDividers.add(dividerIndex);
                } else {
                    try {
                        previousItem = NavigationItem.valueOf(overrideItem);
                    } catch (IllegalArgumentException e) {
                        TwLog.e(getClass(), "Invalid override item specified for the top level navigation drawer items: " + overrideItem + "\n" +
                                "Check the override_top_level_navigation_drawer_items array in config common and make " +
                                "sure that the entries match the members of the NavigationItem enum!");
                        continue;
                    }
                    // LOGIN is never added as a row here; it only turns on the account header.
                    if (previousItem == NavigationItem.LOGIN) {
                        hasAccountSection = true; // note that this might change later if we are inside the account screen hierarchy
                    } else {
                        items.add(previousItem);
                    }
                }
            }
        } else {
            items = new ArrayList<>(Arrays.asList(NavigationItem.values()));
        }

        // Only add rate the app navigation item if the device is not blacklisted
        AppPrompter appPrompter = new AppPrompter((AbstractFragmentActivity) getActivity());
        if (appPrompter.isDeviceBlackListedFromRating()) {
            // Removes the first matching entry and does nothing if the item is absent.
            int rateIndex = items.indexOf(NavigationItem.RATE_THE_APP);
            if (rateIndex >= 0) {
                items.remove(rateIndex);
                for (int i = 0; i < sectionDividers.size(); i++) {
                    if (sectionDividers.get(i) > rateIndex) {
                        sectionDividers.set(i, sectionDividers.get(i) - 1);
                    }
                }
            }
        }

        // Only show the Developer Options menu item if they are enabled.
        boolean isDeveloperOptionsEnabled = userSharedPreferences.areDeveloperOptionsEnabled();

        if (isDeveloperOptionsEnabled && !items.contains(NavigationItem.DEVELOPER_OPTIONS)) {
            // Need to add the new item.
            items.add(NavigationItem.DEVELOPER_OPTIONS);
        } else if (!isDeveloperOptionsEnabled) {
            // Need to make sure that this item is not in the list.
            items.remove(NavigationItem.DEVELOPER_OPTIONS);
        }

        // This is applied last, so LOGIN stays out of the rows even when the header is suppressed.
        hasAccountSection = hasAccountSection && !isInAccountScreenHierarchy(); // Don't include the account section when inside the account screen hierarchy

        return new NavigationDrawerConfig(items, sectionDividers, hasAccountSection);
    }

    private boolean isInAccountScreenHierarchy() {
        // getActivity can only be relied on while the fragment is added; otherwise this reports
        // that the account screens are not showing.
        if (!isAdded()) {
            return false;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }

        // The account screens live in an ".account" package.
        Package clazzPackage = activity.getClass().getPackage();
        String packageName = clazzPackage != null ? clazzPackage.getName() : null;
        // This is a substring match on the activity's package. For example,
        // com.garsavex.activities.account matches. getPackage can return null, which counts as no
        // match.
        boolean isInAccountPackage = packageName != null && packageName.contains(".account");

        return isInAccountPackage;
    }

    private void updateAccountHeader() {
        if (mAccountHeader == null) {
            return;
        }

        User user = UserAccountManager.getInstance().getSignedInUser();
        if (user == null) {
            mAccountInfoContainer.setVisibility(View.GONE);
            mProfileImage.setVisibility(View.GONE);
            mLoggedOutMessage.setVisibility(View.VISIBLE);

            // The animation is loaded only while signed out. onDrawerOpened uses a non-null
            // mPulseAnimation as the signal to pulse.
            if (mPulseAnimation == null) {
                mPulseAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.pulse);
            }

        } else {
            // Clearing the animation stops onDrawerOpened from scheduling a pulse for a signed-in
            // user.
            mPulseAnimation = null;

            mAccountInfoContainer.setVisibility(View.VISIBLE);
            mProfileImage.setVisibility(View.VISIBLE);
            mLoggedOutMessage.setVisibility(View.GONE);

            mAccountName.setText(user.getUsername());
            mAccountEmail.setText(user.getEmail());

            // The data set indices exclude header rows. With one header, a click on list position
            // 3 maps to item 2.
            UserAccountDecorationHelper.loadUserProfilePicture(user, mProfileImage, false);
        }
    }

    //-- Event handling
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Need to adjust for header offset!
        position -= mListView.getHeaderViewsCount();

        // A click on the row of the currently selected item does nothing, so the current screen is
        // not started again.
        if (mSelectedItem == null || mSelectedItem != mAdapter.getItem(position)) {
            if (mSelectedItem != null) {
                // The selected item's row is re-checked so the highlight keeps showing the current
                // screen rather than the clicked row.
                setSelectedItemChecked();
            } else {
                // No selected item is tracked, so the clicked row must not stay checked.
                mListView.setItemChecked(position + mListView.getHeaderViewsCount(), false);
            }
            handleNavigationItemClick(mAdapter.getItem(position));
        }
    }

    @Override
    public void onClick(View view) {
        // This relies on the root of nav_drawer_account_header carrying the id
        // NavigationDrawerAccountHeader.
        if (view.getId() == R.id.NavigationDrawerAccountHeader) {
            handleNavigationItemClick(NavigationItem.LOGIN); // the header leads to sign in or to the account screen
        }
    }

    private void handleNavigationItemClick(NavigationItem item) {
        Intent intent = null;

        // Branches that leave intent null skip the flags, the listener callback, startActivity and
        // finish below. This covers the offline dialogs and RATE_THE_APP.
        switch (item) {
        case LOGIN:
            User signedInUser = UserAccountManager.getInstance().getSignedInUser();
            if (signedInUser != null) {
                // User is signed in. We need to check if we use the welcome screens or not.
                // If we don't, go to the Account screen which will show the 
                // "my account" screen.
                if (WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN) {
                    intent = EditAccountActivity.newIntent(getActivity());
                } else {
                    intent = AccountActivity.newAccountIntent(getActivity());
                }
            } else {
                // User not signed in. Start the account intro screen.
                intent = AccountActivity.newIntroIntent(getActivity());
            }
            break;
        case RESTORE_PURCHASES:
            AnalyticsManager.getInstance().logRestorePurchaseClicked();
            intent = RestorePurchasesActivity.newIntent(MainActivity.StartScreenPage.GUIDES, getActivity());
            break;

        case RATE_THE_APP:
            AppState appState = (AppState) getActivity().getApplication();
            ServerConfig serverConfig = appState.getServerConfig();
            boolean enhancedRatingEnabled = serverConfig != null && serverConfig.isEnhancedRatingEnabled();

            if (enhancedRatingEnabled) {
                new AppPrompter((AbstractFragmentActivity) getActivity()).handleGeneralRateDialog();
            } else {
                // Server config does not have the enhanced app rating enabled
                startActivity(ActivityHelper.createPlayStoreIntent(getActivity()));
            }
            break;

        case SETTINGS:
            intent = new Intent(getActivity(), SettingsActivity.class);
            break;
        case HELP:
            // The online check applies to the same items in every branch: HELP, FEEDBACK,
            // TERMS_AND_CONDITIONS, PRIVACY_POLICY, WHATS_NEW, INSTAGRAM and GARSAVEX_BLOG.
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(com.garsavex.R.string.dialog_need_to_go_online));
            } else {
                intent = ActivityHelper.getHelpIntent(getActivity());
            }
            break;

        case FEEDBACK:
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(com.garsavex.R.string.dialog_need_to_go_online));
            } else {
                intent = ActivityHelper.getSendFeedbackIntent(getActivity());
            }
            break;

        case TERMS_AND_CONDITIONS:
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(com.garsavex.R.string.dialog_need_to_go_online));
            } else {
                if (getResources().getBoolean(com.garsavex.R.bool.open_terms_and_conditions_in_browser)) {
                    // Open the URL that displays the Terms and Conditions in the browser
                    intent = ActivityHelper.createExternalUrlIntent(getString(com.garsavex.R.string.terms_and_conditions_url, getLanguage().getKey()));
                } else {
                    // Otherwise open the terms and conditions activity, which is implemented in the app
                    intent = new Intent(getActivity(), TermsAndConditionsActivity.class);
                }
            }
            break;

        case PRIVACY_POLICY:
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(com.garsavex.R.string.dialog_need_to_go_online));
            } else {
                intent = ActivityHelper.createExternalUrlIntent(getString(com.garsavex.R.string.privacy_policy_url, getLanguage().getKey()));
            }
            break;

        case WHATS_NEW:
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(com.garsavex.R.string.dialog_need_to_go_online));
            } else {
                intent = ActivityHelper.createWhatsNewIntent(getActivity(), getLanguage());
            }
            break;

        case INSTAGRAM:
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(com.garsavex.R.string.dialog_need_to_go_online));
            } else {
                ServerConfig currentServerConfig = AppState.getInstance().getServerConfig();
                String instagramFromServerConfig = currentServerConfig != null ? currentServerConfig.getInstagramUrl() : null;
                // A null or empty server value falls back to the bundled URL.
                String instagramUrl = ! TextUtils.isEmpty(instagramFromServerConfig) ? instagramFromServerConfig : getString(R.string.instagram_url);
                intent = ActivityHelper.createExternalUrlIntent(instagramUrl);
            }
            break;

        case GARSAVEX_BLOG:
            if (getNetworkManager().getStatus() != NetworkManagerInterface.Status.CONNECTED) {
                // Show dialog explaining that the user needs to be online
                getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
            } else {
                // Get the blog url from the server config if we have it
                ServerConfig currentServerConfig = AppState.getInstance().getServerConfig();
                String blogUrlFromServerConfig = currentServerConfig != null ? currentServerConfig.getBlogUrl() : null;
                boolean hasBlogUrlFromServerConfig = !TextUtils.isEmpty(blogUrlFromServerConfig);

                String blogUrl;
                if (hasBlogUrlFromServerConfig) {
                    blogUrl = blogUrlFromServerConfig;
                } else {
                    // We don't have a blog url from the server config.
                    // Fall back to the default url
                    blogUrl = getString(R.string.garsavex_blog_url_template, LanguageManager.getInstance().getAppLanguage().getKey());
                    // The tracking suffix is appended only to the fallback URL. A blog URL from
                    // the server config is used as is.
                    blogUrl += getString(R.string.garsavex_blog_utm_tracking_nav_drawer);
                }

                intent = ActivityHelper.createExternalUrlIntent(blogUrl);
            }
            break;

        case DEVELOPER_OPTIONS:
            intent = new Intent(getActivity(), DeveloperOptionsActivity.class);
            break;
        }

        if (intent != null) {
            // With CLEAR_TOP, a target activity already in the task is brought forward and the
            // activities above it are closed, instead of another copy being stacked.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The listener is told before the activity starts, and it is still told if starting
            // fails.
            if (mOnItemClickListener != null) {
                // Callback for the container activity
                mOnItemClickListener.onItemClick(item);
            }

            // Catches failures such as no app being able to handle an external URL intent.
            try {
                startActivity(intent);
            }
            catch(Exception e) {
                showGenericErrorToast();
            }

            // A set selected item marks the host as a top-level drawer screen. It is finished so
            // these screens do not pile up in the back stack.
            if (mSelectedItem != null) {
                finish(); // end the current activity if it uses the item
            }
        }
    }

    //-- Selected item position
    private void setSelectedItemChecked() {
        int position = getSelectedItemPosition();
        // ListView ignores setItemChecked while the choice mode is NONE, which is the default set
        // in onCreateView. The host must change the mode for the highlight to appear.
        mListView.setItemChecked(position, true);
    }

    /**
     * Returns the list view position of the selected item, including the header offset.
     *
     * @return item position (-1 if no item selected)
     */
    public int getSelectedItemPosition() {
        if (mSelectedItem == null) {
            return -1;
        }
        // Example: an item at data index 2 with one header row gives list position 3.
        return mAdapter.getDataSet().indexOf(mSelectedItem) + mListView.getHeaderViewsCount();
    }

    //-- Additional nav drawer callbacks
    @Override
    public void onDrawerSlide(View view, float v) {
        // Ignore
    }

    @Override
    public void onDrawerOpened(View view) {
        // Start the logged out message pulse animation with a short delay.
        if (mLoggedOutMessage != null && mPulseAnimation != null && mLoggedOutMessage.getVisibility() == View.VISIBLE) {
            // The 500 ms delay runs after the drawer has opened. The runnable checks again because
            // the view may have been destroyed, or the user may have signed in, in the meantime.
            mLoggedOutMessage.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The view check comes first: after onDestroyView, mLoggedOutMessage and
                    // mPulseAnimation are null.
                    if (!isViewDestroyed() && UserAccountManager.getInstance().getSignedInUser() == null) {
                        // Still not signed in, continue with the animation
                        mLoggedOutMessage.startAnimation(mPulseAnimation);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onDrawerClosed(View view) {
        // Ignore
    }

    @Override
    public void onDrawerStateChanged(int i) {
        // Ignore
    }

    //-- Private helper classes
    private static final class NavigationDrawerConfig {
        private List<Integer> mSectionDividerIndices;
        private List<NavigationItem> mNavigationItems;
        private boolean mHasAccountSection;

        NavigationDrawerConfig(List<NavigationItem> navigationItems, List<Integer> sectionDividerIndices, boolean hasAccountSection) {
            // A null item list falls back to every enum value. A null divider list becomes an
            // empty, immutable list.
            mNavigationItems = (navigationItems == null) ? Arrays.asList(NavigationItem.values()) : navigationItems;
            mSectionDividerIndices = (sectionDividerIndices == null) ? Collections.<Integer> emptyList() : sectionDividerIndices;
            mHasAccountSection = hasAccountSection;
        }

        List<Integer> getSectionDividerIndices() {
            return mSectionDividerIndices;
        }

        List<NavigationItem> getNavigationItems() {
            return mNavigationItems;
        }

        boolean hasAccountSection() {
            return mHasAccountSection;
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.nav_drawer_fragment;
    }

}
