/*
 * Lets the user restore earlier in-app purchases and shows what was restored. A restore starts
 * from the button, or once on first creation when the arguments ask for it, by calling
 * retrievePurchasedItems. The purchase list comes back through the billing callbacks and is passed
 * to GuideManager's asynchronous restore, whose outcome arrives as EventBus events handled on the
 * main thread. On success, a date-sorted list of cards fills the RecyclerView, and the user may be
 * offered a sign-in to the one account the purchases are linked to. mPurchasesRestored and
 * mReturnToPageAfterRestore survive recreation and decide whether leaving the page relaunches
 * MainActivity on a chosen start page.
 */
package com.garsavex.activities.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.MainActivity;
import com.garsavex.activities.account.AccountActivity;
import com.garsavex.activities.account.SignInActivity;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;
import com.garsavex.activities.guide.TextCardModel;
import com.garsavex.adapters.RestorePurchasesListAdapter;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.guide.GuideManager;
import com.garsavex.guide.GuideRestoredPurchase;
import com.garsavex.guide.PackageRestoredPurchase;
import com.garsavex.guide.RestorePurchasesFailedEvent;
import com.garsavex.guide.RestorePurchasesSuccessfulEvent;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.ComparatorFactory;
import com.garsavex.helpers.RestoredPurchaseCardModelDateExtractor;
import com.garsavex.view.DividerItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class RestorePurchasesFragment
	extends AbstractGuideBillingFragment
{
	/**
	 * Key, read from the arguments or from saved state, for the MainActivity start page to open
	 * when this page is left after a restore.
	 */
	public static final String KEY_RETURN_TO_PAGE_AFTER_RESTORE = "KEY_RETURN_TO_PAGE_AFTER_RESTORE";
	/**
	 * Key for whether a restore has succeeded, written to saved state so that a rotation while the
	 * result dialogs are showing keeps the flag.
	 */
	public static final String KEY_PURCHASES_RESTORED = "KEY_PURCHASES_RESTORED";
	/**
	 * Argument-only key; when true, the restore starts in onCreate, and dismissing a result dialog
	 * leaves the page.
	 */
	public static final String KEY_START_RESTORE_AUTOMATICALLY = "KEY_START_RESTORE_AUTOMATICALLY";
	/**
	 * Tag of the header card that is always placed first in the result list.
	 */
	private static final String TEXT_CARD_TAG_RESULT_MESSAGE = "RESULT_MESSAGE";

    private RecyclerView mRecyclerView;
	private TextView mDescription;
    private View mButtonRestore;

	private RestorePurchasesListAdapter mAdapter;
	/**
	 * Null means leaving only finishes this page; otherwise MainActivity is relaunched on this
	 * page.
	 */
	private MainActivity.StartScreenPage mReturnToPageAfterRestore;
	private boolean mPurchasesRestored;
	/**
	 * Always read from the arguments, never from saved state, so it is the same after every
	 * recreation.
	 */
	private boolean restoreAutomatically;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created here rather than with the views; it is attached to the RecyclerView only once
		// results arrive.
		mAdapter = new RestorePurchasesListAdapter(getActivity());

		setHasOptionsMenu(true);

		parseArguments(savedInstanceState);

		restoreAutomatically = getArguments().getBoolean(KEY_START_RESTORE_AUTOMATICALLY, false);

		// The null check makes the automatic restore run only on first creation, not again after a
		// rotation.
		if (savedInstanceState == null && restoreAutomatically)
		{
			retrievePurchasedItems();
		}
	}

	private void parseArguments(final Bundle savedInstanceState)
	{
		// Saved state takes precedence over the arguments, so after recreation the restored flag
		// reflects what actually happened rather than the initial argument.
		Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;

		if (args == null)
		{
			return;
		}

		mReturnToPageAfterRestore = (MainActivity.StartScreenPage)args.getSerializable(KEY_RETURN_TO_PAGE_AFTER_RESTORE);
		mPurchasesRestored = args.getBoolean(KEY_PURCHASES_RESTORED, false);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		mRecyclerView = (RecyclerView)findViewById(R.id.RestorePurchaseFragment_RecyclerView);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		// The divider is 0.5dp converted to pixels and truncated to an int: at density 2.0 it is 1
		// px, and at density 1.0 it truncates to 0.
		mRecyclerView.addItemDecoration(new DividerItemDecoration(ContextCompat.getColor(getActivity(), R.color.list_item_divider), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, getResources().getDisplayMetrics())));
		mRecyclerView.setHasFixedSize(true);

        mButtonRestore = findViewById(R.id.RestorePurchaseFragment_RestoreButton);
        mButtonRestore.setOnClickListener(this);

		mDescription = (TextView)findViewById(R.id.RestorePurchaseFragment_Description);

		// Events reach this fragment only between here and onDestroyView, so the success handler
		// can use mDescription, mButtonRestore and mRecyclerView without null checks.
		EventBus.getDefault().register(this);

		return mContentView;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Set in onStart so that returning from the sign-in or account screen gives the adapter
		// the current user id.
		mAdapter.setCurrentUserId(UserAccountManager.getInstance().getSignedInUserId());
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		// The same bool resource also decides whether result dialogs get a Help button.
		if (getResources().getBoolean(R.bool.restore_purchases_show_help_action))
		{
			inflater.inflate(R.menu.menu_restore_purchases_fragment, menu);
		}
	}

	@Override
	public boolean onNavigateUp()
	{
		// The host turns home into up navigation before the options menu sees it.
		if (mReturnToPageAfterRestore != null && mPurchasesRestored)
		{
			// The relaunch happens only after a successful restore with a known return page;
			// finish runs in every case.
			returnToGuideList();
		}

		finish();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				if (mReturnToPageAfterRestore != null && mPurchasesRestored)
				{
					// if we came from the GuideList this is where we want to go after we leave here
					returnToGuideList();
				}

				finish();

				return true;
			case R.id.action_help:
				// The help page needs a connection; when offline, an info dialog is shown instead
				// of an external URL intent.
				if (!getNetworkManager().isActiveNetworkConnected())
				{
					getDialogManager().showInfo(getString(R.string.dialog_need_to_go_online));
				}
				else
				{
					startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.zendesk_restore_purchases_help_url)));
				}

				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroyView()
	{
		// Unregistering before the view fields are nulled stops event handlers from reaching the
		// cleared views.
		EventBus.getDefault().unregister(this);

		mRecyclerView = null;
		mDescription = null;
        mButtonRestore = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);		// always save the parents state first.

		// Both values are read back by parseArguments when the fragment is recreated.
		outState.putSerializable(KEY_RETURN_TO_PAGE_AFTER_RESTORE, mReturnToPageAfterRestore);
		outState.putSerializable(KEY_PURCHASES_RESTORED, mPurchasesRestored);
	}

	@Override
	public void onClick(final View v)
	{
		if (v.getId() == R.id.RestorePurchaseFragment_RestoreButton)
		{
			// Retrieval starts only if the connectivity check passes; the network error text is
			// handed to that check.
			if (isInternetConnectionAvailable(getString(R.string.common_network_error)))
			{
				retrievePurchasedItems();
			}
		}
	}

	@Override
	public void onBillingNotSupported()
	{
		// Without billing, the restore still runs with an empty purchase list for the signed-in
		// user id.
		restoreAsync(Collections.<InAppPurchaseInformation>emptyList());
	}

	@Override
	public void onInAppInformationRetrieved(final List<InAppPurchaseInformation> inAppPurchaseInformation)
	{
		// This callback can arrive after the view is gone; returning early keeps it away from
		// dialogs and views.
		if (isViewDestroyed())
		{
			return;
		}

		// A null list counts as a failed retrieval: the waiting dialog is closed, an error is
		// shown, and no restore is started.
		if (inAppPurchaseInformation == null)
		{
			IDialogManager dialogManager = getDialogManager();

			dialogManager.dismissDialog();
			dialogManager.showError(getString(R.string.common_network_error));
		}
		else
		{
			super.onInAppInformationRetrieved(inAppPurchaseInformation);

			restoreAsync(inAppPurchaseInformation);
		}
	}

	private void restoreAsync(final List<InAppPurchaseInformation> inAppPurchaseInformation)
	{
		// Orientation stays locked until one of the event handlers unlocks it, so no rotation
		// recreates the fragment while the restore is pending.
		ActivityHelper.lockOrientation(getActivity());

		showWaitingDialog();

		GuideManager.getInstance().restorePurchasesAsync(inAppPurchaseInformation, false, UserAccountManager.getInstance().getSignedInUserId(), getLanguage());
	}

	private void showInfoWithRestorePurchaseHelpOption(final String message)
	{
		ActivityHelper.lockOrientation(getActivity());

		// The Help label is passed as the neutral button only when the resource flag is set;
		// otherwise null is passed and the neutral branch below cannot fire.
		getDialogManager().showPromptUser(null, message, null, getString(R.string.dialog_ok), null, getResources().getBoolean(R.bool.restore_purchases_show_help_action) ? getString(R.string.common_help) : null)
			.setOnClickListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dialog, final int which)
			{
				if (which == DialogInterface.BUTTON_NEUTRAL)
				{
					// open the Restore Purchases Help
					startActivity(ActivityHelper.createExternalUrlIntent(getString(R.string.zendesk_restore_purchases_help_url)));
				}
			}
		})
			.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(final DialogInterface dialog)
			{
				// Orientation is unlocked on every dismissal, whichever button closed the dialog.
				ActivityHelper.unlockOrientation(getActivity());

				if (restoreAutomatically)
				{
					// Done with this page!
					getActivity().onBackPressed();
				}
			}
		});
	}

	/**
	 * EventBus delivers this on the main thread because of the method name; failure ends in the
	 * same dismiss handling as an empty result.
	 */
	public void onEventMainThread(final RestorePurchasesFailedEvent restorePurchasesFailedEvent)
	{
		ActivityHelper.unlockOrientation(getActivity());

		dismissWaitingDialog();

		showInfoWithRestorePurchaseHelpOption(getString(R.string.restore_purchase_fragment_error_message));
	}

	/**
	 * Handles a completed restore: either a "none found" message, or the result list plus an
	 * optional sign-in prompt.
	 */
	public void onEventMainThread(final RestorePurchasesSuccessfulEvent restorePurchasesSuccessfulEvent)
	{
		// so that we retain that this purchase has been restored if the user rotates while the dialogs are showing.
		mPurchasesRestored = true;

		ActivityHelper.unlockOrientation(getActivity());

		dismissWaitingDialog();

		List<GuideRestoredPurchase> guideRestoredPurchases = restorePurchasesSuccessfulEvent.getGuideRestoredPurchases();
		List<PackageRestoredPurchase> packageRestoredPurchases = restorePurchasesSuccessfulEvent.getPackageRestoredPurchases();
		int guideRestoredPurchasesCount = guideRestoredPurchases.size();
		int packageRestoredPurchasesCount = packageRestoredPurchases.size();

		// With nothing restored, only the message is shown; in automatic mode, dismissing it
		// leaves the page.
		if (guideRestoredPurchasesCount == 0 && packageRestoredPurchasesCount == 0)
		{
			showInfoWithRestorePurchaseHelpOption(getString(R.string.restore_purchase_fragment_no_purchases_found));
		}
		else
		{
			// The capacity has one extra slot for the header text card.
			List cardModels = new ArrayList(guideRestoredPurchasesCount + packageRestoredPurchasesCount + 1);
			// Linked emails are collected in a set so that the sign-in prompt appears only when
			// all restored purchases point at a single account.
			Set<String> uniqueLinkedEmails = new HashSet<String>();


			for (int p = 0; p < packageRestoredPurchasesCount; p++)
			{
				PackageRestoredPurchase packageRestoredPurchase = packageRestoredPurchases.get(p);
				cardModels.add(new PackageRestoredPurchaseCardModel(packageRestoredPurchase));
				uniqueLinkedEmails.add(packageRestoredPurchase.getLinkedUserEmail());
			}

			for (int g = 0; g < guideRestoredPurchasesCount; g++)
			{
				GuideRestoredPurchase guideRestoredPurchase = guideRestoredPurchases.get(g);
				cardModels.add(new GuideRestoredPurchaseCardModel(guideRestoredPurchase));
				uniqueLinkedEmails.add(guideRestoredPurchase.getLinkedUserEmail());
			}

			uniqueLinkedEmails.remove("");   // can't get rid of null here so just be rid of ""; since null != ""

			// Sorting happens before the header is inserted, so the text card stays at index 0 and
			// is never compared by date.
			Collections.sort(cardModels, ComparatorFactory.newDateComparator(new RestoredPurchaseCardModelDateExtractor(), false));

			cardModels.add(0, new TextCardModel(TEXT_CARD_TAG_RESULT_MESSAGE, getString(R.string.restore_purchase_fragment_success)));

			// Once results are shown, the intro text and restore button are hidden, so no further
			// restore can start from this view.
			mDescription.setVisibility(View.GONE);
			mButtonRestore.setVisibility(View.GONE);

			if (mRecyclerView.getAdapter() != mAdapter)
			{
				// don't call unless we need to
				mRecyclerView.setAdapter(mAdapter);
			}

			mAdapter.setDataSource(cardModels);

			mAdapter.notifyDataSetChanged();

			User signedInUser = UserAccountManager.getInstance().getSignedInUser();
			// With linked emails {A, ""}, removing "" leaves {A} and A is chosen; with {A, null}
			// the size is 2 and the result is "", so no prompt appears.
			String singleLinkedEmail = uniqueLinkedEmails.size() == 1 ? (String)uniqueLinkedEmails.iterator().next() : "";

			singleLinkedEmail = singleLinkedEmail == null ? "" : singleLinkedEmail;
			// The click listener records the choice here for the dismiss listener, because a
			// captured local variable cannot be reassigned.
			AtomicBoolean positive = new AtomicBoolean(false);

			// The prompt is shown only when one linked email exists and nobody is signed in, or a
			// different account is signed in.
			if (!singleLinkedEmail.isEmpty() && (signedInUser == null || !singleLinkedEmail.equals(signedInUser.getEmail())))
			{
				ActivityHelper.lockOrientation(getActivity());

				final String finalSingleLinkedEmail = singleLinkedEmail;

				getDialogManager().showPromptUser(null, getString(R.string.restore_purchase_single_linked_user_dialog_message, singleLinkedEmail), null, getString(R.string.signed_out_account_fragment_action_sign_in), getString(R.string.dialog_no_thanks), null)
					.setOnClickListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int which)
					{
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							positive.set(true);
							// A signed-out user goes to sign-in prefilled with the linked email; a
							// user signed in to another account goes to the account screen.
							startActivity(signedInUser == null ? SignInActivity.newIntent(finalSingleLinkedEmail, getActivity()) : AccountActivity.newAccountIntent(getActivity()));
						}
					}
				})
					.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(final DialogInterface dialog)
					{
						ActivityHelper.unlockOrientation(getActivity());

						// Choosing sign-in keeps this page open to come back to; any other
						// dismissal in automatic mode leaves the page.
						if (!positive.get() && restoreAutomatically)
						{
							// Done with this page!
							getActivity().onBackPressed();
						}
					}
				});
			}
		}
	}

	@Override
	public boolean onBackPressed()
	{
		// In automatic mode, the return page is reopened even if nothing was restored; otherwise
		// only after a successful restore.
		if (restoreAutomatically || mPurchasesRestored)
		{
			// if we came from the GuideList this is where we want to go after we leave here
			if (mReturnToPageAfterRestore != null)
			{
				returnToGuideList();
			}
		}

		// always call parent
		return super.onBackPressed();
	}

	private void returnToGuideList()
	{
		Intent intent = new Intent(getActivity(), MainActivity.class);
		// The clear-task flags make a new MainActivity the root of a fresh task, discarding the
		// current stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		getActivity().startActivity(intent);

		// A sticky post is kept by EventBus, so the relaunched MainActivity still receives the
		// page once it registers.
		EventBus.getDefault().postSticky(new MainActivity.StartScreenPageSelectedEvent(mReturnToPageAfterRestore));
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.fragment_restore_purchases;
	}

	/**
	 * Nothing to refresh here; results are shown only through the restore events.
	 */
	@Override
	public void refreshAfterPurchase(final Bundle purchasedGuideListRefreshData)
	{
	}
}
