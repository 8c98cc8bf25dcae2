/*
 * Turns message codes from background download work into UI changes on the IActivity it was built
 * with. handleMessage sorts the codes into four actions: show an indeterminate progress dialog,
 * update progress from arg1 and arg2, refresh the guide list after success, or report a failure
 * through an error dialog. The handler keeps the current ProgressDialogFragment, so later messages
 * update or dismiss the same dialog. When the IActivity is an AbstractGuideBillingFragment, it is
 * also notified with the message code and any coupon stored from code 34.
 */
package com.garsavex.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.activities.dialogs.ProgressDialogFragment;
import com.garsavex.activities.fragments.AbstractGuideBillingFragment;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.models.CreateCouponModel;
import com.garsavex.models.Guide;

/**
 * Receives messages from the background download threads and updates the view accordingly.
 */
public class DownloadProgressHandler extends Handler {

	public static final int MAX_PROGRESS = 100;

	private ProgressDialogFragment mProgressDialog;
	private IActivity mActivity;
	private boolean mDownloadFailure = false;
	private CreateCouponModel mCreateCouponModel = null;

	public DownloadProgressHandler(final IActivity activity) {
		mActivity = activity;
	}

	@Override
	public void handleMessage(final Message msg) {
		// Any exception while handling, such as a wrong type in msg.obj, is logged and the message
		// is dropped, so the handler keeps running.
		try {
	        final UserSharedPreferences sp = DataController.getInstance().getUserSharedPreferences();
	        
			int type = msg.what;
			switch (type) {

				case 5:
				case 11:
				case 15:
				case 18:
				case 19:
				case 20:
				case 29:
				case 33:
					showIndeterminateProgress();
					break;

				case 10:
				case 14:
					updateProgressBar(msg);
					break;

				case 6:
					// Code 6 records the finish in preferences before falling through. From then
					// on, code 34 no longer stores coupons.
					sp.setGuideDownloadFinished(true);
					// fall through to refresh

				case 12:
				case 16:
				case 22:
				case 25:
					if (mActivity instanceof AbstractGuideBillingFragment) {
						final Bundle refreshParams = new Bundle();
						refreshParams.putInt("GuideBillingRefreshAfterPurchase_Message", msg.what);

						// A coupon kept from code 34 is passed along with the refresh.
						if (mCreateCouponModel != null)
							refreshParams.putSerializable("GuideBillingRefreshAfterPurchase_CreatedCouponModel", mCreateCouponModel);
						((AbstractGuideBillingFragment) mActivity).refreshAfterPurchase(refreshParams);
					}

					final UserAccountManager uam = UserAccountManager.getInstance();
					// Every refresh code reloads the guide list for the signed-in user in the app
					// language, whether or not a billing fragment was notified.
					GuideManager.getInstance().updateGuideListAsync(uam.getSignedInUserId(), LanguageManager.getInstance().getAppLanguage());
					dismissIndeterminateProgress();
					break;

				case 7:
			    	handleFailure(R.string.service_download_guide_failed, type);
					break;

				case 8:
			    	handleFailure(R.string.service_download_no_space_left, type);
					break;

				case 13:
			    	handleFailure(R.string.service_download_guide_failed, type);
					break;

				case 23:
			    	handleFailure(R.string.service_delete_failed, type);
					break;

				case 24:
					dismissProgressDialog();
					break;

				case 31:
			    	handleFailure(R.string.service_download_guide_node_index_db_failed, type);
					break;

				case 34:
					// Keep the created coupon only while the guide download is not finished
					if (!sp.isGuideDownloadFinished()) {
						// msg.obj must be a CreateCouponModel, and each new coupon replaces the
						// earlier one.
						mCreateCouponModel = (CreateCouponModel)msg.obj;
					}
					break;

				case 41:
					showIndeterminateProgress();
					break;

				case 42:
					dismissIndeterminateProgress();
					break;

				default:
					break;
			}
		} catch (final Exception ex) {
			TwLog.e(getClass(), "Could not handle message " + msg, ex);
		}
	}

	private void showIndeterminateProgress() {
		if (mActivity == null || mActivity.getActivity() == null)
			return;
		final IDialogManager dialogManager = mActivity.getDialogManager();
		// Skips showing a second dialog while the tracked one is still current, so repeated start
		// messages do not stack dialogs.
		if (mProgressDialog != null && dialogManager.isCurrentDialog(mProgressDialog))
			return;

		final String title = mActivity.getString(R.string.common_downloading);
		final String message = mActivity.getString(R.string.dialog_wait_text);
		mProgressDialog = dialogManager.showProgress(title, message, -1, null);
	}
	private void dismissIndeterminateProgress() {
		if (mActivity == null || mActivity.getActivity() == null)
			return;
		final IDialogManager dialogManager = mActivity.getDialogManager();
		// Unlike dismissProgressDialog, this keeps mProgressDialog set and dismisses only when the
		// tracked dialog is the current one.
		if (mProgressDialog != null && dialogManager.isCurrentDialog(mProgressDialog))
			dialogManager.dismissDialog();
	}
	private void dismissProgressDialog() {
		final Activity activity = mActivity != null ? mActivity.getActivity() : null;
		// Does nothing unless the host activity is an AbstractFragmentActivity, whose dialog
		// manager is used here, and a dialog is tracked.
		if (!(activity instanceof AbstractFragmentActivity) || mProgressDialog == null)
			return;

		final IDialogManager dialogManager = ((AbstractFragmentActivity)activity).getDialogManager();
		if (dialogManager.isCurrentDialog(mProgressDialog))
			dialogManager.dismissDialog();
		// The reference is cleared even when another dialog was current, so updateProgressBar
		// ignores any later progress messages.
		mProgressDialog = null;
	}

	private void updateProgressBar(final Message message) {
		// Progress messages are dropped until a dialog exists.
		if (mProgressDialog == null)
			return;
		// Example: arg1 3 and arg2 10 show 3 of 10, and code 14 also titles the dialog with the
		// guide name and those two counts.
		mProgressDialog.setProgress(message.arg1);
		mProgressDialog.setMax(message.arg2);

		if (message.what == 14) {
			mProgressDialog.setTitle(
				mActivity.getString(
					R.string.dialog_downloading_photos,
					((Guide)message.obj).getName(),
					message.arg1,
					message.arg2
				)
			);
		} else if (message.what == 10) {
			mProgressDialog.setTitle(
				mActivity.getString(
					R.string.dialog_downloading_map,
					((Guide)message.obj).getPendingMapEntry().getName()
				)
			);
		}
	}

	@SuppressLint("StringFormatMatches")
	private ProgressDialogFragment buildProgressDialog(final Message message) {

		// The guide-download string is the default for codes without their own case.
		int text = R.string.dialog_downloading_guide;
		// True to show cancel button
		boolean showCancel = false;
		switch (message.what) {
			//map
			case 11:
				text = R.string.dialog_downloading_map;
				showCancel = true;
				break;

			//photo
			case 15:
				text = R.string.dialog_downloading_photos;
				showCancel = true;
				break;

			case 18:
				text = R.string.dialog_delete_guide;
				break;

			case 19:
				text = R.string.dialog_delete_photos;
				showCancel = true;
				break;

			case 20:
				text = R.string.dialog_delete_map;
				break;

			//guide node
			case 29:
				text = R.string.dialog_downloading_guide_node_index_db;
				break;

			case 33:
				text = R.string.empty;
				break;

			default:
				break;
		}
		
		final String title;
		// Only when obj is a Guide is the title formatted with the pending map entry's name, or
		// the guide's name if there is none, plus arg1 and arg2.
		if (message.obj == null || !(message.obj instanceof Guide))
			title = mActivity.getString(text);
		else {
			final Guide guide = (Guide)message.obj;
			final String targetName =
				guide.getPendingMapEntry() != null ? guide.getPendingMapEntry().getName() : guide.getName();
			title = mActivity.getActivity().getString(text, targetName, message.arg1, message.arg2);
		}
		
		final ProgressDialogFragment progressDialog =
			mActivity.getDialogManager().showProgress(
				title,
				null,
				100,
				(showCancel ? mActivity.getString(R.string.CANCEL) : null)
			);

		// Only codes that set showCancel get a button, and pressing it cancels the request when
		// the host is a billing fragment.
		if (showCancel) {
			progressDialog.setOnClickListener(new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					if (mActivity instanceof AbstractGuideBillingFragment)
						((AbstractGuideBillingFragment)mActivity).cancelRequest();
				}
			});
		}

		return progressDialog;
	}

	private void handleFailure(final int message, final int downloadMessage) {
		mDownloadFailure = true;
		dismissProgressDialog();

		// The refresh and the error dialog are posted to the UI thread after the progress dialog
		// is dismissed. The billing fragment receives the failing code under the same key used for
		// successful refreshes.
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (mActivity instanceof AbstractGuideBillingFragment) {
					final Bundle refreshParams = new Bundle();
					refreshParams.putInt("GuideBillingRefreshAfterPurchase_Message", downloadMessage);
					((AbstractGuideBillingFragment)mActivity).refreshAfterFail(refreshParams);
				}
	
				mActivity.getDialogManager().showError(mActivity.getString(message));
			}
		});
	}
}
