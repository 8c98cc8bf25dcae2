package com.garsavex.activities.developer;

import android.support.v4.app.Fragment;

import com.garsavex.activities.BaseNavigationActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * The developer options, shown by a {@link DeveloperOptionsFragment}.
 */
public class DeveloperOptionsActivity extends BaseNavigationActivity {

    @Override
    protected Fragment getContainerFragment() {
        return new DeveloperOptionsFragment();
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.DEVELOPER_OPTIONS;
    }
}
