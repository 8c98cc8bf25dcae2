package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MultipleMapDownloadFragment;
import com.garsavex.models.Guide;

/**
 * Manages the downloaded data of a guide: its maps ({@link MultipleMapDownloadFragment}).
 */
public class GuideDownloadActivity extends AbstractDownloadActivity {
    static final String EXTRA_UPDATE_NOW = "GuideDownloadActivity_UpdateNow";

    /**
     * @param updateNow opened from a prompt to update the guide's data now
     */
    public static Intent newIntent(Guide guide, Activity activity, boolean updateNow) {
        Intent intent = newIntent(guide);
        intent.setClass(activity, GuideDownloadActivity.class);
        intent.putExtra(EXTRA_UPDATE_NOW, updateNow);
        return intent;
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return MultipleMapDownloadFragment.class;
    }

    @Override
    protected boolean shouldShowNavigationDrawer() {
        return false;
    }
}
