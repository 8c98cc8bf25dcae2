package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/***
 * Use this proxy to decouple internal messages V. external messages. Use this proxy handler in AbstractServices to send
 * progress back to consumer appropriately
 */
public class ProgressMessageProxy extends AbstractServiceHandler {


	private AbstractService mService;
	private Handler mProgressReceiver;


	public ProgressMessageProxy(AbstractService service, Looper serviceLooper, Handler progressReceiver) {
		super(serviceLooper);
		mService = service;
		mProgressReceiver = progressReceiver;
	}


	/**
	 * Runs on the proxy's own looper, so the service's sendProgressMessage override, including
	 * notification updates, runs off the service thread. All four fields are forwarded unchanged.
	 */
	@Override
	public void handleMessage(Message msg) {
		mService.sendProgressMessage(mProgressReceiver, msg.what, msg.arg1, msg.arg2, msg.obj);
	}


	public Handler getProgressReceiver() {
		return mProgressReceiver;
	}


	/**
	 * A message goes to whichever receiver is set when it is handled, not when it was queued.
	 */
	public void setProgressReceiver(Handler progressReceiver) {
		this.mProgressReceiver = progressReceiver;
	}


}
