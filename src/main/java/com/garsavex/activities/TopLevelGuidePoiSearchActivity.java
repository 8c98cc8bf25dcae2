package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.fragments.FilteringSscGridFragment;
import com.garsavex.activities.fragments.PoiGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.database.dao.ServerSideChapterDao;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.filtering.LocationTypeFilterOption;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.helpers.search.PlaceSearchResult;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchProvider;
import com.garsavex.helpers.search.twpoi.TwPoiPlaceSearchResult;
import com.garsavex.models.Guide;
import com.garsavex.models.GuideLocation;
import com.garsavex.models.ServerSideChapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Searches the places of a whole guide by name (the search field in the toolbar): a
 * {@link PoiGridFragment} of the guide's places whose name holds the query (all of them for a
 * blank one), narrowed by the preset place filters' location types, usually as a picker (a
 * SelectionHelper added to the intent) whose result goes back to the caller. It slides up over
 * its caller and closes with an X.
 */
public class TopLevelGuidePoiSearchActivity extends AbstractFragmentActivity implements SearchView.OnQueryTextListener {
    // Argument keys of this screen.
    static final String KEY_TITLE = "KEY_TITLE";
    static final String KEY_BOOKING_START_DATE = "KEY_BOOKING_START_DATE";
    static final String KEY_BOOKING_END_DATE = "KEY_BOOKING_END_DATE";

    /**
     * @param parentChapter the chapter to search (the guide's own chapter for a whole guide)
     * @param sscPath       the chapter path, "/&lt;guide id&gt;/" for a whole guide
     * @param title         the screen title, or null for the chapter's title
     * @param filterOptions the filters preset, or null
     * @param whitelist     the only filters offered, or null for all
     * @param startDate     start of a booking period the places are searched for, or null
     * @param endDate       end of that period, or null
     */
    public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, String sscPath, String title,
            PlaceFilterOptions filterOptions, PlaceFilterOptions whitelist, Date startDate, Date endDate, Activity activity) {
        Intent intent = GuideStartActivity.newIntent(guide, activity).setClass(activity, TopLevelGuidePoiSearchActivity.class);
        intent.putExtra(SscFragment.KEY_PARENT_CHAPTER, parentChapter);
        intent.putExtra(SscFragment.KEY_SSC_PATH, sscPath);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(FilteringSscGridFragment.KEY_PLACE_FILTER_OPTIONS, filterOptions);
        intent.putExtra(FilteringSscGridFragment.KEY_PLACE_FILTER_OPTIONS_WHITELIST, whitelist);
        intent.putExtra(KEY_BOOKING_START_DATE, startDate);
        intent.putExtra(KEY_BOOKING_END_DATE, endDate);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        String title = getIntent().getStringExtra(KEY_TITLE);
        if (title != null) {
            setTitle(title);
        }

        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getString(R.string.ui_action_search));
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        toolbar.addView(searchView);

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            PlaceSearchFragment fragment = new PlaceSearchFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        PlaceSearchFragment fragment = (PlaceSearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment != null) {
            fragment.search(newText);
        }
        return true;
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }

    /** The places of the guide found by name ({@link TwPoiPlaceSearchProvider}). */
    public static class PlaceSearchFragment extends PoiGridFragment {
        private static final int MAX_RESULTS = 200;

        private volatile String mQuery = "";
        private volatile String mLoadedQuery = "";

        void search(String query) {
            mQuery = query == null ? "" : query.trim();
            startChapterLoading(true);
        }

        @Override
        protected List<ServerSideChapter> onLoadChildChapters(boolean reload, long skip, long take) {
            final String query = mQuery;
            mLoadedQuery = query;
            final Set<Integer> types = new HashSet<>();
            if (getPlaceFilterOptions() != null) {
                for (LocationTypeFilterOption option : getPlaceFilterOptions().locationTypeFilterOptions) {
                    types.add(option.locationTypeId);
                }
            }
            final List<ServerSideChapter> places = new ArrayList<>();
            try {
                final ServerSideChapterDao dao = DBHelperFactory.getHelper(getGuide().getGuideId(), DatabaseType.GUIDES).getServerSideChapterDao();
                for (PlaceSearchResult result : new TwPoiPlaceSearchProvider(null, getGuide()).search(query, MAX_RESULTS)) {
                    final GuideLocation location = ((TwPoiPlaceSearchResult) result).getGuideLocation();
                    if (!types.isEmpty() && !types.contains(location.getCategorySubId())) {
                        continue;
                    }
                    final ServerSideChapter place = dao.findServerSideChapter(location.getGuideId(), location.getTripId(),
                            location.getLanguage(), location.getLocationId());
                    if (place != null) {
                        places.add(place);
                    }
                }
            } catch (Exception e) {
                TwLog.e(getClass(), "Could not search the places of the guide!", e);
            }
            return places;
        }

        @Override
        protected void onChildChaptersLoadingCompleted(boolean fromCacheOnly) {
            super.onChildChaptersLoadingCompleted(fromCacheOnly);
            // A query typed while the last one was loading.
            if (!mLoadedQuery.equals(mQuery)) {
                startChapterLoading(true);
            }
        }

        @Override
        protected boolean showIntroduction() {
            return false;
        }
    }
}
