package com.garsavex.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.welcome.WelcomeAccountFragment;
import com.garsavex.helpers.TwLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The start screen: a toolbar, the navigation drawer and a pager with the start pages listed in
 * R.array.start_screen_pages (names of {@link StartScreenPage}). A {@link StartScreenPageSelectedEvent},
 * also a sticky one posted before this screen started, selects a page.
 */
public class MainActivity extends AbstractFragmentActivity
{
	/** The pages of the start screen; the names are used in R.array.start_screen_pages. */
	public enum StartScreenPage implements Serializable
	{
		HUB, GUIDES, SPECIAL_OFFERS
	}

	/** Asks the start screen to show a page. */
	public static class StartScreenPageSelectedEvent
	{
		public static final StartScreenPageSelectedEvent HUB_PAGE_INSTANCE = new StartScreenPageSelectedEvent(StartScreenPage.HUB);

		private final StartScreenPage mPage;

		public StartScreenPageSelectedEvent(StartScreenPage page)
		{
			mPage = page;
		}

		public StartScreenPage getPage()
		{
			return mPage;
		}
	}

	private ViewPager mViewPager;
	private final List<StartScreenPage> mPages = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));
		setTitle(R.string.app_name);

		for (String pageName : getResources().getStringArray(R.array.start_screen_pages))
		{
			StartScreenPage page;
			try
			{
				page = StartScreenPage.valueOf(pageName);
			}
			catch (IllegalArgumentException e)
			{
				TwLog.e(getClass(), "Unknown start screen page: " + pageName);
				continue;
			}

			if (createPageFragment(page) != null && !mPages.contains(page))
			{
				mPages.add(page);
			}
		}

		mViewPager = (ViewPager) findViewById(R.id.MainActivity_ViewPager);
		mViewPager.setAdapter(new StartPagesAdapter(getSupportFragmentManager()));
		// Every page keeps its view while another shows: the hub binds its views once.
		mViewPager.setOffscreenPageLimit(mPages.size());

		TabLayout tabs = (TabLayout) findViewById(R.id.MainActivity_Tabs);
		tabs.setupWithViewPager(mViewPager);
		tabs.setVisibility(mPages.size() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		EventBus.getDefault().registerSticky(this);
	}

	@Override
	protected void onStop()
	{
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	public void onEventMainThread(StartScreenPageSelectedEvent event)
	{
		EventBus.getDefault().removeStickyEvent(event);

		int index = mPages.indexOf(event.getPage());

		// Pages that are not configured are ignored.
		if (index >= 0 && mViewPager != null)
		{
			mViewPager.setCurrentItem(index);
		}
	}

	@Override
	protected boolean shouldShowDrawerToggle()
	{
		return true;
	}

	/** The fragment of a page, or null when this app has none for it. */
	private Fragment createPageFragment(StartScreenPage page)
	{
		switch (page)
		{
			case HUB:
				return WelcomeAccountFragment.USE_WELCOME_ACCOUNT_SCREEN ? new WelcomeAccountFragment() : null;
			case GUIDES: return new com.garsavex.activities.guide.GuideListFragment();
			case SPECIAL_OFFERS: return new com.garsavex.activities.guide.SpecialOffersFragment();
			default:
				return null;
		}
	}

	private class StartPagesAdapter extends FragmentPagerAdapter
	{
		StartPagesAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int position)
		{
			return createPageFragment(mPages.get(position));
		}

		@Override
		public int getCount()
		{
			return mPages.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + R.id.MainActivity_ViewPager + ":" + getItemId(position));

			if (fragment instanceof AbstractFragment)
			{
				return ((AbstractFragment) fragment).getTitle(getResources());
			}

			Fragment page = getItem(position);
			return page instanceof AbstractFragment ? ((AbstractFragment) page).getTitle(getResources()) : null;
		}
	}
}
