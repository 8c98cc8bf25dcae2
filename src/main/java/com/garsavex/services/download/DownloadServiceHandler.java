/*
 * Runs each queued request on the service's worker thread: it reads the guide and mode from the
 * message Bundle, runs the matching task and reports start and outcome codes to the service's
 * progress proxy. Download modes also schedule a facilities download one second later on the same
 * thread. The running task is kept in a volatile field so another thread can cancel it, and every
 * request ends by clearing that field and calling onRequestDone.
 */
package com.garsavex.services.download;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.garsavex.account.UserAccountManager;
import com.garsavex.background.events.GuideTaskEvent;
import com.garsavex.background.tasks.AbstractGuideTask;
import com.garsavex.background.tasks.DeleteGuideTask;
import com.garsavex.background.tasks.DownloadFacilitiesTask;
import com.garsavex.background.tasks.DownloadGuideTask;
import com.garsavex.background.tasks.DownloadMapTask;
import com.garsavex.guide.GuideManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractServiceHandler;
import com.garsavex.services.ProgressMessageProxy;

import de.greenrobot.event.EventBus;

/**
 * handles message query for DownloadService
 */
class DownloadServiceHandler extends AbstractServiceHandler {

	private final DownloadService mService;
	private Guide mCurrentGuide;
	/**
	 * Written on the worker thread and read by cancelCurrentTask from the caller's thread, hence
	 * volatile.
	 */
	private volatile AbstractGuideTask mCurrentTask;

	DownloadServiceHandler( Looper serviceLooper, DownloadService service ) {
		super(serviceLooper);
		mService = service;
	}

	@Override
	public void handleMessage(Message msg) {
		// The Bundle cast expects messages built by startDownloadAndImport; the Runnable posted
		// below is dispatched straight to run() and never reaches this method.
		Bundle b = (Bundle) msg.obj;

		mCurrentGuide = (Guide) b.getSerializable(DownloadService.MESSAGE_BUNDLE_KEY_GUIDE);
		Mode currentMode = (Mode)b.getSerializable(DownloadService.MESSAGE_BUNDLE_KEY_MODE);

		try {
			TwLog.i(getClass(), "Message: " + msg);
			if (mCurrentGuide != null) {
				TwLog.i(getClass(), "Guide: " + mCurrentGuide.getLocationId());
			}

			// A null mode makes this switch throw NullPointerException, which the catch reports as
			// code 7; modes without a case do nothing and still reach onRequestDone.
			switch (currentMode) {
			case download:
			case update:
			case upgrade:

				// Update and upgrade run the same task as download, with their own mode.
				DownloadGuideTask downloadGuideTask = new DownloadGuideTask(mCurrentGuide, mService, currentMode);
				mCurrentTask = downloadGuideTask;

				downloadGuideTask.setProgressHandler(mService.getProgressReceiverProxy());

				// signal that a download starts
				mService.sendProgressMessage(mService.getProgressReceiverProxy(),
						5, 0, 100, mCurrentGuide);

				if (downloadGuideTask.performTaskWork().isSuccess()) {
					// report the successful download
					mService.sendProgressMessage(mService.getProgressReceiverProxy(),
							6, 100, 100, mCurrentGuide);

					downloadOperationDone(mCurrentGuide);

					// download the facilities one second after the guide download
					final Guide downloadedGuide = mCurrentGuide;
					// Runs on this looper after the current message and outside the try and
					// finally, so it is not held in mCurrentTask and does not change the request
					// count.
					postDelayed(new Runnable() {

						@Override
						public void run() {
							DownloadFacilitiesTask downloadFacilitiesTask =
									new DownloadFacilitiesTask(downloadedGuide, mService);
							downloadFacilitiesTask.performTaskWork();
							GuideManager.getInstance().updateGuideList(
									UserAccountManager.getInstance().getSignedInUserId(), downloadedGuide.getLanguage());
							EventBus.getDefault().postSticky(new GuideTaskEvent.TaskFinishEvent(downloadFacilitiesTask));
						}
					}, 1000);

				} else {
					// A full storage (the platform's detail of the write's failure) has its own message.
					Exception failure = downloadGuideTask.getFailure();
					// Example: a failure message containing the no-space text sends code 8, while
					// any other message, or none, sends 7; String.valueOf turns a null message
					// into the text null.
					mService.sendProgressMessage(mService.getProgressReceiverProxy(), failure != null
							&& String.valueOf(failure.getMessage()).contains(DownloadService.DETAIL_MSG_NO_SPACE_LEFT_ON_DEVICE) ? 8 : 7,
							100, 100, mCurrentGuide);
				}
				break;

			case delete_guide:
				AbstractGuideTask deleteGuideTask =
						(new DeleteGuideTask(mCurrentGuide, mService.getApplicationContext()));

				// The start code is sent before mCurrentTask is set, so a cancel that arrives in
				// between finds no task.
				mService.sendProgressMessage(mService.getProgressReceiverProxy(),
						18, 0, 100, mCurrentGuide);

				mCurrentTask = deleteGuideTask;
				deleteGuideTask.setProgressHandler(mService.getProgressReceiverProxy());
				deleteGuideTask.performTaskWork();
				mService.sendProgressMessage(mService.getProgressReceiverProxy(),
						(deleteGuideTask.isSuccess() ? 22 : 23), 100, 100, mCurrentGuide);
				break;

			case download_map:
				DownloadMapTask downloadMapTask = new DownloadMapTask(mCurrentGuide, mService.getApplicationContext());
				mCurrentTask = downloadMapTask;
				mService.sendProgressMessage(mService.getProgressReceiverProxy(), 11, 0, 100, mCurrentGuide);
				downloadMapTask.performTaskWork();
				// Code 12 on success, 13 on failure, both at full progress.
				mService.sendProgressMessage(mService.getProgressReceiverProxy(),
						(downloadMapTask.isSuccess() ? 12 : 13), 100, 100, mCurrentGuide);
				break;

			default:
				break;
			}
		} catch (Exception ex) {
			TwLog.e(getClass(), " action failed: " + currentMode, ex);
			mService.sendProgressMessage(mService.getProgressReceiverProxy(),
					7, 100, 100, mCurrentGuide);

		} finally {
			// Runs on every outcome, so a later cancel finds no finished task and the service's
			// request count goes back down.
			mCurrentTask = null;
			mService.onRequestDone(msg);
		}
	}

	/**
	 * Cancels the task that is running, if any.
	 */
	void cancelCurrentTask() {
		// Reads the field once, so the finally block clearing it between the check and the call
		// cannot lead to a null dereference.
		final AbstractGuideTask task = mCurrentTask;
		if (task != null) {
			task.cancel();
		}
	}

	private void downloadOperationDone(Guide guide) {
		ProgressMessageProxy receiverProxy = mService.getProgressReceiverProxy();
		// Code 25 at full progress follows success code 6 for a guide download.
		mService.sendProgressMessage(receiverProxy, 25, 100, 100, guide);
	}
}
