/*
 * Base for services that do their work on a background HandlerThread: onCreate starts the thread
 * and asks the subclass, through createServiceHandler, for the Handler bound to its Looper, which
 * getServiceHandler then returns. Subclasses post and remove status-bar notifications through
 * showNotification and hideNotification, which record the ids so onDestroy can quit the thread and
 * cancel what is still shown. sendProgressMessage packs one progress step into a Message for a
 * caller's Handler.
 */
package com.garsavex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

public abstract class AbstractService extends Service {


	protected NotificationManager mNotificationMgr = null;
	private volatile Looper mServiceLooper = null;
	private volatile AbstractServiceHandler mServiceHandler = null;
	/**
	 * Read by subclasses to decide whether to show progress notifications; volatile so a change
	 * made on any thread is seen by the worker thread.
	 */
	protected volatile boolean mNotificationBar = false;
	/**
	 * Ids passed to showNotification and not yet hidden; onDestroy cancels each id still in this
	 * set.
	 */
	private final java.util.Set<Integer> mShownNotificationIds = java.util.Collections.synchronizedSet(new java.util.HashSet<Integer>());


	@Override
	public void onCreate() {
		mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's
		// main thread, which we don't want to block. We also make it
		// background priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread(getClass().getName(), Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		// The hook runs only once the Looper exists, and getServiceHandler returns null until
		// then, so a subclass's onCreate must call super first.
		mServiceHandler = createServiceHandler(mServiceLooper);
	}


	@Override
	public void onDestroy() {
		if (mServiceLooper != null) {
			// Quitting the Looper drops any queued messages that have not been handled yet.
			mServiceLooper.quit();
		}
		if (null != mNotificationMgr) {
			// Cancels only the notifications shown by this service.
			synchronized (mShownNotificationIds) {
				for (Integer id : mShownNotificationIds) {
					mNotificationMgr.cancel(id);
				}
			}
		}
	}


	// ------------------------------------------------------------------------------//
	// --------- NotificationManagement start ---------//
	// ------------------------------------------------------------------------------//
	protected void showNotification(int messageId, Notification notification) {
		synchronized (mShownNotificationIds) {
			mShownNotificationIds.add(messageId);
			if (null != mNotificationMgr) {
				mNotificationMgr.notify(messageId, notification);
			}
		}
	}


	protected void hideNotification(int messageId) {
		mShownNotificationIds.remove(messageId);
		if (null != mNotificationMgr) {
			mNotificationMgr.cancel(messageId);
		}
	}


	protected AbstractServiceHandler getServiceHandler() {
		return mServiceHandler;
	}


	protected void sendProgressMessage(Handler progressReceiver, int msgNoProcessing, int progress, int maxProgress,
			Object msg) {
		if (null == progressReceiver) {
			return;
		}
		Message progressMsg = progressReceiver.obtainMessage();
		progressMsg.what = msgNoProcessing;
		progressMsg.arg1 = progress;
		// When maxProgress is 0 or negative, arg2 keeps the 0 of a freshly obtained message.
		if (maxProgress > 0) {
			progressMsg.arg2 = maxProgress;
		}
		progressMsg.obj = msg;
		progressReceiver.sendMessage(progressMsg);
	}


	/**
	 * Called once from onCreate with the background Looper; the returned handler receives every
	 * message sent through getServiceHandler.
	 */
	protected abstract AbstractServiceHandler createServiceHandler(Looper looper);


	@Override
	public abstract AbstractLocalBinder onBind(Intent intent);


	public boolean isNotificationBar() {
		return mNotificationBar;
	}


	public void setNotificationBar(boolean notificationBar) {
		this.mNotificationBar = notificationBar;
	}
}
