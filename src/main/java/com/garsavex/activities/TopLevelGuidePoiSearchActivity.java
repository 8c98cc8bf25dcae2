package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.fragments.FilteringSscGridFragment;
import com.garsavex.activities.fragments.PoiGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.helpers.filtering.PlaceFilterOptions;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

import java.util.Date;

/**
 * Searches the places of a whole guide: a {@link PoiGridFragment} over the guide's chapter,
 * narrowed by place filters, usually as a picker (a SelectionHelper added to the intent) whose
 * result goes back to the caller. It slides up over its caller and closes with an X.
 */
public class TopLevelGuidePoiSearchActivity extends AbstractFragmentActivity {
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

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            PoiGridFragment fragment = new PoiGridFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
