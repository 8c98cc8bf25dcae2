package com.garsavex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.activities.fragments.MapFragment;

/**
 * Hosts the {@link MapFragment}, which receives the intent extras as its arguments and brings its
 * own toolbar. Back, up and new intents reach the fragment through {@link AbstractFragmentActivity};
 * the extras of a new intent are merged into the fragment's arguments first.
 */
public class MapActivity extends AbstractFragmentActivity
{
	private static final String FRAGMENT_TAG = MapFragment.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		FragmentManager fragmentManager = getSupportFragmentManager();
		// A fragment restored after recreation is kept instead of adding a second one.
		if (fragmentManager.findFragmentByTag(FRAGMENT_TAG) == null)
		{
			MapFragment mapFragment = new MapFragment();
			Bundle extras = getIntent().getExtras();
			mapFragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
			fragmentManager.beginTransaction()
					.add(R.id.MapActivity_FragmentContainer, mapFragment, FRAGMENT_TAG)
					.commit();
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Fragment mapFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
		if (mapFragment != null && mapFragment.getArguments() != null && intent.getExtras() != null)
		{
			mapFragment.getArguments().putAll(intent.getExtras());
		}
		super.onNewIntent(intent);
	}

	@Override
	protected boolean shouldShowNavigationDrawer()
	{
		return false;
	}
}
