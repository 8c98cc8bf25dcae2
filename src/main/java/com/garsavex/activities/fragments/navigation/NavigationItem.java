package com.garsavex.activities.fragments.navigation;

import com.garsavex.R;

/**
 * The entries of the navigation drawer. The names are used in the resource array
 * override_top_level_navigation_drawer_items.
 */
public enum NavigationItem {
    LOGIN(R.string.nav_drawer_item_login),
    RESTORE_PURCHASES(R.string.nav_drawer_item_restore_purchases),
    RATE_THE_APP(R.string.nav_drawer_item_rate_the_app),
    SETTINGS(R.string.nav_drawer_item_settings),
    HELP(R.string.nav_drawer_item_help),
    FEEDBACK(R.string.nav_drawer_item_feedback),
    TERMS_AND_CONDITIONS(R.string.nav_drawer_item_terms_and_conditions),
    PRIVACY_POLICY(R.string.nav_drawer_item_privacy_policy),
    WHATS_NEW(R.string.nav_drawer_item_whats_new),
    INSTAGRAM(R.string.nav_drawer_item_instagram),
    GARSAVEX_BLOG(R.string.nav_drawer_item_blog),
    DEVELOPER_OPTIONS(R.string.nav_drawer_item_developer_options);

    private final int mTitleResId;

    NavigationItem(int titleResId) {
        mTitleResId = titleResId;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
}
