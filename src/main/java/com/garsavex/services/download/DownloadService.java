/*
 * Queues guide downloads, updates, deletions and map downloads, runs them one at a time on the
 * base class's worker thread through DownloadServiceHandler, and reports each step to a client
 * Handler and to the status bar. Requests arrive either as a started Intent or through
 * LocalBinder.startDownloadAndImport, and both paths put the guide and mode into a Bundle message.
 * Progress goes through a ProgressMessageProxy on a second background thread: a step sent to the
 * proxy is handled once when it is posted and again when the proxy forwards it to the client, and
 * each pass may update the single shared Notification, whose id is the guide's location id.
 */
package com.garsavex.services.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.RemoteViews;

import com.garsavex.R;
import com.garsavex.activities.MainActivity;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Guide;
import com.garsavex.services.AbstractLocalBinder;
import com.garsavex.services.AbstractService;
import com.garsavex.services.AbstractServiceHandler;
import com.garsavex.services.ProgressMessageProxy;

import java.util.concurrent.atomic.AtomicInteger;

public class DownloadService extends AbstractService {


	public static final String MESSAGE_BUNDLE_KEY_GUIDE = "guide";
	public static final String MESSAGE_BUNDLE_KEY_MODE = "mode";

	public static final String MESSAGE_BUNDLE_KEY_MAP_ENTRY = "guide";
	/**
	 * Text searched for in a task's failure message to choose status code 8 instead of the generic
	 * failure code 7.
	 */
	public static final String DETAIL_MSG_NO_SPACE_LEFT_ON_DEVICE = "No space left on device";

	/**
	 * Fraction of maxProgress between notification refreshes; with a maximum of 100 the bar
	 * refreshes every 5 steps.
	 */
	private static final double NOTIFICATION_BAR_UPDATE_RATE = 0.05;

	private LocalBinder mBinder = new LocalBinder();
	/**
	 * Requests queued or running: raised in startDownloadAndImport and lowered in onRequestDone as
	 * the handler finishes each one.
	 */
	private AtomicInteger mCurrentRequestCount = new AtomicInteger(0);
	/**
	 * Reused across progress steps until a step marks it auto-cancel, after which it is dropped
	 * and rebuilt on the next step.
	 */
	private Notification mNotification;

	private int mDownloadNotificationBarUpdateThrottle = 0;

	private ProgressMessageProxy mProgressReceiverProxy;
	/**
	 * Client Handler set through the binder; still null when onCreate builds the proxy, so the
	 * proxy gets the real receiver only from setProgressReceiver.
	 */
	private Handler mProgressReceiver;
	private HandlerThread mProgressThread;


	@Override
	public void onCreate() {
		// super.onCreate creates the request thread and DownloadServiceHandler first; the proxy
		// gets its own thread so forwarding progress is not queued behind the task running on the
		// request thread.
		super.onCreate();

		HandlerThread thread = new HandlerThread(ProgressMessageProxy.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mProgressThread = thread;
		mProgressReceiverProxy = new ProgressMessageProxy(this, thread.getLooper(), mProgressReceiver);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quits the proxy's thread after the base class has quit the request thread and cancelled
		// the recorded notifications.
		if (mProgressThread != null) {
			mProgressThread.quit();
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		TwLog.i(getClass(), "Starting DownloadService #" + startId + ": " + (intent != null ? intent.getExtras() : null));
		if (intent != null) {
			// Both extras are read back as Serializable; a request with no mode is still queued,
			// and the handler then reports it as failed.
			Guide g = (Guide) intent.getSerializableExtra(MESSAGE_BUNDLE_KEY_GUIDE);
			Mode m = (Mode) intent.getSerializableExtra(MESSAGE_BUNDLE_KEY_MODE);
			if (g != null) {
				mBinder.startDownloadAndImport(g, m);
			}
		}
		// If the process is killed, the system restarts the service and delivers this Intent
		// again.
		return START_REDELIVER_INTENT;
	}


	@Override
	public AbstractLocalBinder onBind(Intent intent) {
		return mBinder;
	}


	public class LocalBinder extends AbstractLocalBinder {


		/**
		 * Needs the proxy that onCreate builds; the system binds only after onCreate, so calls
		 * through the binder meet that order.
		 */
		public void setProgressReceiver(Handler progressReceiver) {
			mProgressReceiver = progressReceiver;
			mProgressReceiverProxy.setProgressReceiver(mProgressReceiver);
		}


		public void startDownloadAndImport(Guide guide, Mode mode) {
			// The increment is already atomic; the lock pairs it with the reset and decrement in
			// onRequestDone.
			synchronized (mCurrentRequestCount) {
				mCurrentRequestCount.addAndGet(1);
			}
			// Messages are handled in order on the single request thread, so a second request
			// waits until the first finishes.
			Message msg = getServiceHandler().obtainMessage();
			Bundle b = new Bundle();
			b.putSerializable(MESSAGE_BUNDLE_KEY_GUIDE, guide);
			b.putSerializable(MESSAGE_BUNDLE_KEY_MODE, mode);

			msg.obj = b;
			getServiceHandler().sendMessage(msg);
			TwLog.i(getClass(), "Sending: " + msg);
		}


		/**
		 * The cast holds because createServiceHandler always returns a DownloadServiceHandler.
		 */
		public void cancelRequest() {
			// Cancels the task that is running now; queued requests still run.
			((DownloadServiceHandler) getServiceHandler()).cancelCurrentTask();
		}

	}


	@Override
	protected AbstractServiceHandler createServiceHandler(Looper looper) {
		return new DownloadServiceHandler(looper, this);
	}


	/**
	 * Called from the handler's finally block after every request, whether it succeeded or not.
	 */
	protected void onRequestDone(Message msg) {
		synchronized (mCurrentRequestCount) {
			mDownloadNotificationBarUpdateThrottle = 0;
			mCurrentRequestCount.addAndGet(-1);
		}
	}


	// ------------------------------------------------------------------------------//
	// --------- NotificationManagement start ---------//
	// ------------------------------------------------------------------------------//

	@Override
	protected void sendProgressMessage(Handler progressReceiver, int msgNoProcessing, int progress, int maxProgress,
			Object msg) {
		// Exceptions from posting or from the notification update are only logged, so a progress
		// step never aborts the task that sent it.
		try {
			// Posts the step to progressReceiver first; the notification update below runs on the
			// caller's thread whether or not a receiver is set.
			super.sendProgressMessage(progressReceiver, msgNoProcessing, progress, maxProgress, msg);

			// Example: maxProgress 100 gives a throttle of 5, so progress 7 is skipped while 0, 5,
			// 10 and 100 update the bar; a maximum under 20 gives 0, and then every step updates.
			mDownloadNotificationBarUpdateThrottle = (int) (maxProgress * NOTIFICATION_BAR_UPDATE_RATE);
			boolean doUpdateNotificationBar = !((mDownloadNotificationBarUpdateThrottle > 0)
					&& ((progress % mDownloadNotificationBarUpdateThrottle != 0) && (progress < maxProgress)));

			if (doUpdateNotificationBar) {
				// For a non-Guide obj this cast throws, and the catch logs it after the receiver
				// has already received the message.
				updateNotificationBar(msgNoProcessing, progress, maxProgress, (Guide) msg);
			}
		} catch (Exception ex) {
			TwLog.e(getClass(), "could not send progress message correctly", ex);
		}
	}


	/***
	 * Update notification bar according to incoming progress
	 * @param msgNoProcessing
	 * @param progress
	 * @param maxProgress
	 * @param guide
	 */
	private synchronized void updateNotificationBar(int msgNoProcessing, int progress, int maxProgress, Guide guide) {
		// Does nothing while the notification-bar flag is off; synchronized because the request
		// thread and the proxy thread both call it.
		if (!mNotificationBar || null == guide) {
			return;
		}
		RemoteViews contentView = null;
		int locationId = guide.getLocationId();
		// A notification without a content intent is treated as new and rebuilt with its layout,
		// logo and tap target.
		if ((null == mNotification) || (null == mNotification.contentIntent)) {
			mNotification = new Notification(R.drawable.ic_notification, getString(R.string.service_download_label,
					guide.getName()), System.currentTimeMillis());
			contentView = new RemoteViews(getPackageName(), R.layout.notification_progress_view);
			contentView.setImageViewResource(R.id.notification_logo, R.drawable.ic_notification);

			mNotification.contentView = contentView;

			Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The guide's location id is the request code, so each guide gets its own
			// PendingIntent to MainActivity.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), locationId,
					notificationIntent, 0);
			mNotification.contentIntent = contentIntent;
		} else {
			contentView = mNotification.contentView;
			if (null == contentView) {
				contentView = new RemoteViews(getPackageName(), R.layout.notification_progress_view);
				contentView.setImageViewResource(R.id.notification_logo, R.drawable.ic_notification);
			}
		}
		int msgId = R.string.service_download_guide_import;
		// Each code sets the text and, for most, the flags; codes 4, 18, 19, 20, 28 and 33 keep
		// the flags from the previous step, and unknown codes change only the time and the bar.
		switch (msgNoProcessing) {
		case 4:
			contentView.setTextViewText(R.id.notification_text, getString(R.string.service_download_guide_import));
			break;

		case 5:
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_guide_started, guide.getName()));
			break;

		case 6:
		case 7:
		case 8:
		case 30:
			switch (msgNoProcessing) {
			case 6:
				msgId = R.string.service_download_guide_done;
				break;
			case 7:
				msgId = R.string.service_download_guide_failed;
				break;
			case 8:
				msgId = R.string.service_download_no_space_left;
				break;
			case 30:
				msgId = R.string.service_download_guide_node_index_db_done;
				break;
			}
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text, getString(msgId));
			break;

		case 11:
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_map, guide.getPendingMapEntry().getName()));
			break;

		case 13:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_map_failed, guide.getPendingMapEntry().getName()));
			break;
		case 12:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_map_done, guide.getPendingMapEntry().getName()));
			break;
		case 17:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_map_failed, guide.getName()));
			break;
		case 16:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_map_done, guide.getName()));
			break;
		case 23:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text, getString(R.string.service_delete_failed));
			break;
		case 22:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text, getString(R.string.service_delete_done));
			break;
		case 24:
		case 25:
			mNotification.flags = Notification.FLAG_AUTO_CANCEL;
			contentView.setTextViewText(R.id.notification_text, getString(R.string.service_operation_canceled));
			break;

		case 15:
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			contentView.setTextViewText(R.id.notification_text, getString(R.string.service_download_photo,
					guide.getName()));
			break;

		case 18:
		case 33:
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_delete_guide_start, guide.getName()));
			break;

		case 19:
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_delete_photo_start, guide.getName()));
			break;

		case 20:
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_delete_map_start, guide.getName()));
			break;

		case 28:
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_guide_node_index_db_import));
			break;

		case 29:
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			contentView.setTextViewText(R.id.notification_text,
					getString(R.string.service_download_guide_node_index_database_started, guide.getName()));
			break;

		default:
			break;
		}

		mNotification.when = System.currentTimeMillis();
		// Example: code 5 at 0 of 100 shows an ongoing started notification with an empty bar.
		contentView.setProgressBar(R.id.notification_progressbar, maxProgress, progress, false);
		showNotification(locationId, mNotification);

		// remove it if it's done ;)
		if (mNotification.flags == Notification.FLAG_AUTO_CANCEL) {
			// Only when the flags equal FLAG_AUTO_CANCEL exactly is the step posted and cancelled
			// at once, and mNotification is cleared so the next step builds a new one.
			hideNotification(locationId);
			mNotification = null;
		}

	}


	/**
	 * Target of every progress step sent by the handler and its tasks; forwarding goes to
	 * whichever receiver the binder set last.
	 */
	public ProgressMessageProxy getProgressReceiverProxy() {
		return mProgressReceiverProxy;
	}

}
