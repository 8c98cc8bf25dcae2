/*
 * Hosts a guide download screen. onCreate reads the Guide from the intent extras, sets up the
 * toolbar, and adds the subclass's fragment under a tag equal to that fragment class's simple
 * name. The same tag is used later to find that fragment whenever a map entry must be downloaded
 * or deleted. The activity also supplies dialog listeners. The map-manage dialog acts on the
 * guide's pending map entry. Any other tagged dialog asks the download service to cancel the
 * guide's task when its negative button is pressed.
 */
package com.garsavex.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractDownloadFragment;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.analytics.AnalyticsManager;
import com.garsavex.background.DownloadManagerService;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

public abstract class AbstractDownloadActivity extends AbstractFragmentActivity implements DialogFragmentCallbacks {
	public static final String DIALOG_TAG_PROGRESS = "AbstractDownloadActivity_Progress";
	
	protected Guide mGuide;
	protected String mGuideName;
	private String mSkobblerMaxVersion;

	public static final String DIALOG_TAG_MAP_MANAGE = "AbstractDownloadActivity_MapManageDialog";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide_download);
		// The maximum version string is read here, before any dialog can be clicked, because the
		// map dialog listener compares each entry's version against it.
		mSkobblerMaxVersion = getString(R.string.skobbler_max_version);

		// Arguments are parsed before setupMainFragment runs, so mGuide is set before the fragment
		// or any listener can use it.
		parseArguments(savedInstanceState);
		setSupportActionBar((Toolbar) findViewById(R.id.garsavex_AppBar));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		setupMainFragment();
	}

	protected void parseArguments(final Bundle savedInstanceState) {
		final Intent intent = getIntent();
		final Bundle intentExtras = intent.getExtras();

		// The keys here must match those written by newIntent. A missing Guide stops creation with
		// an exception instead of leaving mGuide null.
		mGuide = (Guide)intentExtras.getSerializable("RedesignAbstractDownloadFragment_Guide");
		if (mGuide == null)
			throw new IllegalArgumentException("You must provide Guide extra to this activity!");

		// Falls back to the guide's name when no name extra is present.
		mGuideName = intentExtras.getString("RedesignAbstractDownloadFragment_GuideName", mGuide.getName());
	}

	/**
	 * Setting up the main/container fragment that is shown in this activity,
	 * unless a fragment with its tag is already placed within.
	 */
	private void setupMainFragment() {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final Class<? extends AbstractFragment> mainFragmentClass = getFragmentClass();

		// After recreation the fragment manager may already hold the fragment under this tag, so a
		// new copy is added only when this lookup returns null.
		final Fragment mainFragment = fragmentManager.findFragmentByTag(mainFragmentClass.getSimpleName());
		if(mainFragment == null) {
			try {
				final Fragment childFragment = mainFragmentClass.newInstance();
				// The fragment receives the same extras as the activity, so it can read the Guide
				// under the same keys.
				childFragment.setArguments(getIntent().getExtras());

				fragmentManager.beginTransaction()
					.add(
						R.id.GuideDownloadActivity_MainFragmentContainer,
						childFragment,
						mainFragmentClass.getSimpleName()
					).commit();
				// Runs the add at once, so a following findFragmentByTag, as in downloadMapEntry,
				// finds the fragment.
				fragmentManager.executePendingTransactions();

			} catch (final InstantiationException e) {
				// If instantiation fails, the error is only logged and the container stays empty.
				TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
				e.printStackTrace();
			} catch (final IllegalAccessException e) {
				TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
				e.printStackTrace();
			}
		}
	}

	protected abstract Class<? extends AbstractFragment> getFragmentClass();
	
	@Override
	public DialogInterface.OnClickListener getOnClickListener(final String tag) {
		TwLog.d(getClass(), "getOnClickListener: " + tag);
		
		// Only the map-manage dialog gets the shared map listener. Every other tag gets a new
		// listener built below.
		if (DIALOG_TAG_MAP_MANAGE.equals(tag))
			return mMapDialogOnClickListener;
		
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				TwLog.d(getClass(), "onClick, dialog: " + which);

				// Positive and neutral clicks do nothing in this listener.
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					TwLog.d(getClass(), "Cancelling dialog: " + dialog);
					final Intent intent = DownloadManagerService.prepareTaskCancelIntent(getActivity(), mGuide);
					getActivity().startService(intent);
				}
			}
		};
	}

	@Override
	public DialogInterface.OnCancelListener getOnCancelListener(final String tag) {
		return null;
	}

	@Override
	public DialogInterface.OnDismissListener getOnDismissListener(final String tag) {
		return null;
	}

	protected void downloadMapEntry(final LocationMapEntry mapEntry) {
		// Looks the fragment up by the same tag setupMainFragment used and returns silently if it
		// is absent. The cast requires the subclass's fragment class to extend
		// AbstractDownloadFragment.
		final AbstractDownloadFragment downloadFragment =
			(AbstractDownloadFragment) getSupportFragmentManager().findFragmentByTag(getFragmentClass().getSimpleName());
		if (downloadFragment == null)
			return;
		
		downloadFragment.downloadMapEntry(mapEntry);
	}
	protected void deleteMapEntry(final LocationMapEntry mapEntry) {
		final AbstractDownloadFragment downloadFragment =
			(AbstractDownloadFragment) getSupportFragmentManager().findFragmentByTag(getFragmentClass().getSimpleName());
		if (downloadFragment == null)
			return;
		
		downloadFragment.deleteMapEntry(mapEntry);
	}
	
	private DialogInterface.OnClickListener mMapDialogOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			// The click is taken to concern the guide's pending map entry, which must be set
			// before the dialog is shown.
			final LocationMapEntry mapEntry = mGuide.getPendingMapEntry();

			switch (which) {
				// Delete the map
				case DialogInterface.BUTTON_NEGATIVE:
					deleteMapEntry(mapEntry);
					break;
				// Download
				case DialogInterface.BUTTON_POSITIVE:
					AnalyticsManager.getInstance().logDownloadMapClicked(mGuide);
					if (!getNetworkManager().isActiveNetworkConnected()) {
						getDialogManager().showError(getString(R.string.common_network_error));
						return;
					}

					// Check if the map entry is already up to date
					if (mSkobblerMaxVersion.equals(mapEntry.getVersion()) && mapEntry.getLastUpdated() >= mapEntry.getLastGenerated()) {
						final String title = getString(R.string.multiple_map_entry_update_not_necessary_title);
						final String message = getString(R.string.multiple_map_entry_update_not_necessary_message);
						getDialogManager().showInfo(title, message);
						return;
					}

					downloadMapEntry(mapEntry);
					break;
				default:
					// Any other button clears the pending entry. Delete and download leave it in
					// place.
					mGuide.setPendingMapEntry(null);
			}
		}
	};

	@SuppressWarnings("unused")
	protected static Intent newIntent(final Guide targetGuide) {
		final Intent intent = new Intent();

		final Bundle extras = new Bundle();
		extras.putSerializable("RedesignAbstractDownloadFragment_Guide", targetGuide);
		extras.putSerializable("RedesignAbstractDownloadFragment_GuideName", targetGuide.getTitle());
		intent.putExtras(extras);

		return intent;
	}

}
