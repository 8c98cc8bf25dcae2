package com.garsavex.activities;

import android.support.v4.app.Fragment;

import com.garsavex.R;
import com.garsavex.activities.fragments.WebViewFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * The terms and conditions, shown in the app in a {@link WebViewFragment}.
 */
public class TermsAndConditionsActivity extends BaseNavigationActivity {

    @Override
    protected Fragment getContainerFragment() {
        // The container fragment gets the intent extras as its arguments.
        getIntent().putExtra(WebViewFragment.URL_KEY, getString(R.string.terms_and_conditions_url, getLanguage().getKey()));
        return new WebViewFragment();
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.TERMS_AND_CONDITIONS;
    }
}
