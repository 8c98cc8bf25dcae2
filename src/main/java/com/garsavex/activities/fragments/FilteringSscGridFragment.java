package com.garsavex.activities.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.garsavex.R;
import com.garsavex.helpers.filtering.PlaceFilterOptions;

/**
 * A chapter grid whose places can be narrowed by place filters ({@link PlaceFilterOptions}, the
 * argument "key_place_filter_options", offered within "KEY_PLACE_FILTER_OPTIONS_WHITELIST"), and
 * whose map action shows its places on the map.
 */
public abstract class FilteringSscGridFragment extends SscFragment {
    public static final String KEY_PLACE_FILTER_OPTIONS = "key_place_filter_options";
    public static final String KEY_PLACE_FILTER_OPTIONS_WHITELIST = "KEY_PLACE_FILTER_OPTIONS_WHITELIST";
    public static final String KEY_IS_VIRTUAL_CHAPTER = "is_virtual_chapter";
    public static final String KEY_LAZY_LOAD_COUNT = "KEY_LAZY_LOAD_COUNT";

    private PlaceFilterOptions mPlaceFilterOptions;
    private PlaceFilterOptions mPlaceFilterOptionsWhitelist;
    private boolean mVirtualChapter;
    private int mLazyLoadCount;

    @Override
    protected void parseArguments(Bundle savedInstanceState) {
        super.parseArguments(savedInstanceState);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args == null) {
            return;
        }
        mPlaceFilterOptions = (PlaceFilterOptions) args.getSerializable(KEY_PLACE_FILTER_OPTIONS);
        mPlaceFilterOptionsWhitelist = (PlaceFilterOptions) args.getSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST);
        mVirtualChapter = args.getBoolean(KEY_IS_VIRTUAL_CHAPTER, false);
        mLazyLoadCount = args.getInt(KEY_LAZY_LOAD_COUNT, 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS, mPlaceFilterOptions);
        outState.putSerializable(KEY_PLACE_FILTER_OPTIONS_WHITELIST, mPlaceFilterOptionsWhitelist);
        outState.putBoolean(KEY_IS_VIRTUAL_CHAPTER, mVirtualChapter);
        outState.putInt(KEY_LAZY_LOAD_COUNT, mLazyLoadCount);
    }

    public PlaceFilterOptions getPlaceFilterOptions() {
        return mPlaceFilterOptions;
    }

    public PlaceFilterOptions getPlaceFilterOptionsWhitelist() {
        return mPlaceFilterOptionsWhitelist;
    }

    /** True for a chapter made up on the device (e.g. a search result), not one of the guide. */
    public boolean isVirtualChapter() {
        return mVirtualChapter;
    }

    /** How many chapters are loaded at a time; 0 loads all at once. */
    protected int getLazyLoadCount() {
        return mLazyLoadCount;
    }

    /** True when any place filter narrows the places. */
    protected boolean areFilteringOptionsSelected() {
        PlaceFilterOptions options = mPlaceFilterOptions;
        return options != null && (!options.locationTypeFilterOptions.isEmpty() || !options.facilityTypeFilterOptions.isEmpty()
                || !options.tripFilterOptions.isEmpty() || options.distanceFilterOption != null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (showMapAction()) {
            inflater.inflate(R.menu.menu_action_map, menu);
        }
    }
}
