/*
 * Base for screens with a toolbar and a navigation drawer. onCreate builds the layout and titles
 * the toolbar from the subclass's navigation item. It then wires the drawer fragment to close the
 * drawer on item clicks and places the subclass's container fragment. onStart marks the same
 * navigation item as selected in the drawer each time the screen starts.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.fragments.navigation.NavigationDrawerFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

public abstract class BaseNavigationActivity extends AbstractFragmentActivity {

	protected DrawerLayout mDrawerLayout;
	protected NavigationDrawerFragment mNavigationDrawerFragment;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_navigation_activity);
		final Toolbar mainToolbar = (Toolbar) findViewById(R.id.garsavex_AppBar);
		setSupportActionBar(mainToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The title comes from getNavigationItem by default, so subclasses must already return a
		// non-null item during onCreate.
		setTitle(getActionBarTitle());

		mDrawerLayout =
			getDrawerLayout();
		mNavigationDrawerFragment =
			(NavigationDrawerFragment) getSupportFragmentManager()
			.findFragmentById(R.id.NavigationDrawer);
		mNavigationDrawerFragment.setOnItemClickListener(
			new NavigationDrawerFragment.OnNavigationItemClickListener() {
			@Override
			public void onItemClick(final NavigationItem childItem) {
				mDrawerLayout.closeDrawers();
			}
		});

		final Fragment containerFragment = getContainerFragment();
		if(containerFragment != null) {
			// replace swaps out whatever fragment the container holds, including one restored
			// after recreation, and hands the new fragment the intent extras.
			containerFragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
				.replace(
					R.id.BaseNavigationActivity_FragmentContainer,
					containerFragment
				).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The home button navigates up to the parent activity declared for this one,
				// rather than just finishing.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Selecting the item again on every start keeps the drawer highlight right when the user
		// returns from another screen.
		mNavigationDrawerFragment.setSelectedItem(getNavigationItem());
	}

	protected String getActionBarTitle() {
		return getString(getNavigationItem().getTitleResId());
	}

	/**
	 * Abstract method to be provided by inheritance. This should return the
	 * container fragment to be placed in this activity.
	 * @return Container fragment to be placed in this activity, or null to place none.
	 */
	protected abstract Fragment getContainerFragment();

	@Override
	protected abstract NavigationItem getNavigationItem();

}
