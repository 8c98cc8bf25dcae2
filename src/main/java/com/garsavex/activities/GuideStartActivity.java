package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.GuideStartFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * The home of a guide (or of a sub-guide): hosts the {@link GuideStartFragment} below a collapsing
 * app bar with the guide's cover, its quick facts and the cover's copyright info.
 */
public class GuideStartActivity extends AbstractFragmentActivity {

    public static Intent newIntent(Guide guide, Context context) {
        return new Intent(context, GuideStartActivity.class).putExtra(SscFragment.KEY_GUIDE, guide);
    }

    /** For a guide just bought or being downloaded ("opened for download"). */
    public static Intent newIntent(Guide guide, boolean openedForDownload, Context context) {
        return newIntent(guide, context)
                .putExtra(GuideStartFragment.KEY_OPENED_FOR_DOWNLOAD, openedForDownload)
                .putExtra(GuideStartFragment.KEY_FIRST_OPEN, openedForDownload);
    }

    /** The home of a sub-guide of the guide, at the chapter path sscPath. */
    public static Intent newIntent(Guide guide, ServerSideChapter subGuide, String sscPath, Context context) {
        return newIntent(guide, context)
                .putExtra(GuideStartFragment.KEY_SUB_GUIDE, subGuide)
                .putExtra(SscFragment.KEY_PARENT_CHAPTER, subGuide)
                .putExtra(SscFragment.KEY_SSC_PATH, sscPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_start);
        setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The opened guide is the active guide, whose trip planner the guide's card opens.
        UserAccountManager.getInstance()._setActiveGuideAsync(this, (Guide) getIntent().getSerializableExtra(SscFragment.KEY_GUIDE));

        if (getSupportFragmentManager().findFragmentById(R.id.GuideStartActivity_FragmentContainer) == null) {
            GuideStartFragment fragment = new GuideStartFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.GuideStartActivity_FragmentContainer, fragment)
                    .commit();
            AnalyticsManager.getInstance().logGuideOpen(fragment, (Guide) getIntent().getSerializableExtra(SscFragment.KEY_GUIDE));
        }
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
