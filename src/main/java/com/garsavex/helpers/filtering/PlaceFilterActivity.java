package com.garsavex.helpers.filtering;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.activities.tripplanner.TripPlannerDataHelper;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.FileHelper;
import com.garsavex.helpers.StorageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.FacilityType;
import com.garsavex.models.Language;
import com.garsavex.models.LocationType;
import com.garsavex.models.PlaceList;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The place filter screen. It hosts a {@link SubcategoryFilterTabFragment} for the location (or
 * facility) types of the configured path, gives it the options to edit and, on Done, returns the
 * edited options (read them with {@link #getResult(Intent)}) and saves them for the guide when
 * the config asks to persist changes. Leaving with unsaved edits asks first.
 * <p>
 * It also keeps the saved options of each guide and works out the default options of a config.
 */
public class PlaceFilterActivity extends AbstractFragmentActivity {

    private static final String EXTRA_CONFIG = "PlaceFilterActivity_Config";
    private static final String EXTRA_OPTIONS = "PlaceFilterActivity_Options";
    private static final String EXTRA_WHITELIST = "PlaceFilterActivity_Whitelist";
    private static final String EXTRA_SOURCE = "PlaceFilterActivity_Source";
    private static final String EXTRA_LANGUAGE = "PlaceFilterActivity_Language";
    private static final String KEY_EDITED_OPTIONS = "PlaceFilterActivity_EditedOptions";
    /** The result extra; the same key the filter tab uses for its own result. */
    private static final String KEY_PLACE_FILTER_OPTIONS = "KEY_PLACE_FILTER_OPTIONS";
    private static final String SAVED_OPTIONS_FILE_PREFIX = "place_filter_options_";

    private PlaceFilterConfig mConfig;
    private PlaceFilterOptions mOptions;
    /** The options the tab starts from: the given ones, or the edits kept over a recreation. */
    private PlaceFilterOptions mEditedOptions;
    private PlaceFilterOptions mWhitelist;

    /**
     * Opens the filter screen for a result to the fragment.
     *
     * @param source where the screen was opened from (for logs)
     */
    public static void show(PlaceFilterConfig config, PlaceFilterOptions options, PlaceFilterOptions whitelist,
                            String source, Language language, int primaryColor, Fragment fragment, int requestCode) {
        final Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, PlaceFilterActivity.class)
                .putExtra(EXTRA_CONFIG, config)
                .putExtra(EXTRA_OPTIONS, options)
                .putExtra(EXTRA_WHITELIST, whitelist)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_LANGUAGE, language);
        ActivityHelper.addPrimaryColorToIntent(primaryColor, intent);
        fragment.startActivityForResult(intent, requestCode);
        ActivityHelper.transitionSlideUp(activity);
    }

    /** The options the user chose, from the result intent. */
    public static PlaceFilterOptions getResult(Intent data) {
        return (PlaceFilterOptions) data.getSerializableExtra(KEY_PLACE_FILTER_OPTIONS);
    }

    private static File savedOptionsFile(int guideId) {
        return new File(StorageManager.getInstance().getInternalFilesDir(), SAVED_OPTIONS_FILE_PREFIX + guideId);
    }

    /** The options last saved for the guide, or null. */
    public static PlaceFilterOptions loadSavedOptions(int guideId) {
        final Object saved = FileHelper.loadObject(savedOptionsFile(guideId));
        return saved instanceof PlaceFilterOptions ? (PlaceFilterOptions) saved : null;
    }

    public static boolean saveOptions(int guideId, PlaceFilterOptions options) {
        return FileHelper.writeObject(options, savedOptionsFile(guideId));
    }

    /** Forgets the saved options of the guide (e.g. after its trips changed). */
    public static void deleteSavedOptions(int guideId) {
        final File file = savedOptionsFile(guideId);
        if (file.exists() && !file.delete()) {
            TwLog.w(PlaceFilterActivity.class, "Could not delete saved filter options of guide " + guideId);
        }
    }

    /**
     * The options that show everything of the config's requested sections: all location types of
     * the path, all facility types of the guide's facilities, the user's trips of the guide (with
     * all their days) and no distance limit. Reads the databases; call it off the main thread.
     */
    public static PlaceFilterOptions loadDefaultOptions(PlaceFilterConfig config, Language language) throws SQLException {
        final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder();
        if (config.requestedSections.contains(PlaceFilterSection.LOCATION_TYPES)) {
            final Set<LocationTypeFilterOption> typeOptions = new LinkedHashSet<>();
            final List<LocationType> types = DBHelperFactory.getHelper(config.guideId, DatabaseType.GUIDES)
                    .getLocationTypeDao()
                    .getTypesInPathForFiltering(config.path, config.descendPath, config.guideId, language);
            for (LocationType type : types) {
                typeOptions.add(new LocationTypeFilterOption(type.getLocationTypeId()));
            }
            builder.setLocationTypeFilterOptions(typeOptions);
        }
        if (config.requestedSections.contains(PlaceFilterSection.FACILITY_TYPES)) {
            final Set<FacilityTypeFilterOption> facilityOptions = new LinkedHashSet<>();
            try {
                for (FacilityType type : DBHelperFactory.getHelper(config.guideId, DatabaseType.FACILITIES)
                        .getFacilityTypeDao().getNonEmptyTypesForGuideAndGroup(config.guideId, 0, language)) {
                    facilityOptions.add(new FacilityTypeFilterOption(type.getTypeId()));
                }
            } catch (SQLException | IllegalStateException e) {
                // The facilities database follows the guide's download: it may not be there yet, or
                // be closed while it is replaced.
                TwLog.w(PlaceFilterActivity.class, "No facilities of guide " + config.guideId + ": " + e);
            }
            builder.setFacilityTypeFilterOptions(facilityOptions);
        }
        if (config.requestedSections.contains(PlaceFilterSection.TRIPS)) {
            final List<TripFilterOption> tripOptions = new ArrayList<>();
            final long userId = UserAccountManager.getInstance().getSignedInUserId();
            for (PlaceList placeList : TripPlannerDataHelper.getAllPlaceLists(config.guideId, userId)) {
                tripOptions.add(new TripFilterOption(placeList.getPlaceListId(), placeList.isMyPinsList(),
                        TripPlannerDataHelper.getPlaceListDayIds(placeList)));
            }
            builder.setTripFilterOptions(tripOptions);
        }
        if (config.requestedSections.contains(PlaceFilterSection.DISTANCE)) {
            builder.setDistanceFilterOption(new DistanceFilterOption(1.0));
        }
        return builder.build();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate: restoring a recreated filter tab attaches it there, and
        // onAttachFragment hands these to it.
        final Intent intent = getIntent();
        mConfig = (PlaceFilterConfig) intent.getSerializableExtra(EXTRA_CONFIG);
        mWhitelist = (PlaceFilterOptions) intent.getSerializableExtra(EXTRA_WHITELIST);
        mOptions = (PlaceFilterOptions) intent.getSerializableExtra(EXTRA_OPTIONS);
        if (mOptions == null) {
            mOptions = new PlaceFilterOptions.Builder().build();
        }
        mEditedOptions = savedInstanceState != null && savedInstanceState.containsKey(KEY_EDITED_OPTIONS)
                ? (PlaceFilterOptions) savedInstanceState.getSerializable(KEY_EDITED_OPTIONS)
                : mOptions;
        super.onCreate(savedInstanceState);
        TwLog.i(getClass(), "Filter opened from " + intent.getStringExtra(EXTRA_SOURCE) + " with " + mConfig);

        setContentView(R.layout.toolbar_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.action_filter);

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            final SubcategoryFilterTabFragment fragment = new SubcategoryFilterTabFragment();
            final Bundle args = new Bundle();
            // Top padding 0: the list starts below this screen's toolbar.
            args.putInt("KEY_PADDING_TOP", 0);
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commit();
        }
    }

    /**
     * Gives the tab its config and options before its view exists (also when the system recreates
     * it), as the tab reads them when it loads its list.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof FilterOptionsPresenter) {
            final FilterOptionsPresenter presenter = (FilterOptionsPresenter) fragment;
            presenter.setFilterScreenConfig(mConfig);
            presenter.setOptionsWhitelist(mWhitelist);
            presenter.setOptions(mEditedOptions);
        }
    }

    private FilterOptionsPresenter getPresenter() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment instanceof FilterOptionsPresenter ? (FilterOptionsPresenter) fragment : null;
    }

    /** The options as edited on screen (the options the tab started from until the list has loaded). */
    private PlaceFilterOptions getEditedOptions() {
        final FilterOptionsPresenter presenter = getPresenter();
        if (presenter == null || !presenter.areOptionsLoaded()) {
            return mEditedOptions;
        }
        final PlaceFilterOptions.Builder builder = new PlaceFilterOptions.Builder(mEditedOptions);
        presenter.addEnabledOptions(builder);
        return builder.build();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_EDITED_OPTIONS, getEditedOptions());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.action_done, Menu.NONE, R.string.common_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            onDone();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onDone() {
        final PlaceFilterOptions edited = getEditedOptions();
        if (mConfig != null && mConfig.persistChanges && !saveOptions(mConfig.guideId, edited)) {
            TwLog.w(getClass(), "Could not save the filter options of guide " + mConfig.guideId);
        }
        AnalyticsManager.getInstance().logPlaceFiltersApplied(edited.toString());
        setResult(RESULT_OK, new Intent().putExtra(KEY_PLACE_FILTER_OPTIONS, edited));
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!confirmDiscardIfEdited()) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        return confirmDiscardIfEdited() || super.onSupportNavigateUp();
    }

    /** Asks before dropping edits; true when the question is shown. */
    private boolean confirmDiscardIfEdited() {
        if (getEditedOptions().equals(mOptions)) {
            return false;
        }
        ActivityHelper.lockOrientation(this);
        getDialogManager()
                .showPromptUser(null, getString(R.string.dialog_confirm_discard_message), null,
                        getString(R.string.dialog_yes), getString(R.string.dialog_no), null)
                .setOnClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ActivityHelper.unlockOrientation(PlaceFilterActivity.this);
                    }
                });
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        ActivityHelper.transitionSlideDown(this);
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
