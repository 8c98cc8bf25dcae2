package com.garsavex.activities.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garsavex.activities.BaseNavigationActivity;
import com.garsavex.activities.fragments.navigation.NavigationItem;

/**
 * "My account": hosts the {@link EditAccountFragment}.
 */
public class EditAccountActivity extends BaseNavigationActivity {

    public static Intent newIntent(Activity activity) {
        return new Intent(activity, EditAccountActivity.class);
    }

    @Override
    protected Fragment getContainerFragment() {
        return new EditAccountFragment();
    }

    @Override
    protected NavigationItem getNavigationItem() {
        return NavigationItem.LOGIN;
    }
}
