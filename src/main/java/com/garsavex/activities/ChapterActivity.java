package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.fragments.PoiGridFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * A chapter of a guide below its start screen: the grid of its child chapters, opened from a
 * chapter grid. Tour chapters get the tour grid ({@link ToursFilteringFragment}), any other chapter
 * the place grid ({@link PoiGridFragment}).
 */
public class ChapterActivity extends AbstractFragmentActivity {

    public static Intent newIntent(Guide guide, ServerSideChapter chapter, String sscPath, Context context) {
        return new Intent(context, ChapterActivity.class)
                .putExtra(SscFragment.KEY_GUIDE, guide)
                .putExtra(SscFragment.KEY_PARENT_CHAPTER, chapter)
                .putExtra(SscFragment.KEY_SSC_PATH, sscPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ServerSideChapter chapter = (ServerSideChapter) getIntent().getSerializableExtra(SscFragment.KEY_PARENT_CHAPTER);
        if (chapter != null) {
            setTitle(chapter.getTitle());
        }

        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null) {
            Fragment fragment = chapter != null && (chapter.isGuidedToursChapter() || chapter.isTravelDealsChapter())
                    ? new ToursFilteringFragment() : new PoiGridFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
