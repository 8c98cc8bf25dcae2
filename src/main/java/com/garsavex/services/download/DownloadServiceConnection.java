/*
 * Connects a client to DownloadService's binder, holds at most one request made before the
 * connection exists, and sends that request once connected.
 */
package com.garsavex.services.download;

import android.os.Handler;

import com.garsavex.models.Guide;
import com.garsavex.services.ServiceBindHelper;

/**
 * Provides convenient couplings of DownloadService.startDownloadAndImport to a DownloadService binder as well as
 * queuing addGuide requests that are requested before the binding has taken place
 * 
 */
public class DownloadServiceConnection implements ServiceBindHelper.ServiceConnectedCallback<DownloadService.LocalBinder> {
	
	private Mode mMode = null;
	private DownloadService.LocalBinder mBinder = null;
	/**
	 * Only one pending request is kept, so a second addGuide before connecting replaces the first.
	 */
	private Guide mGuideToAdd = null;
	private final Handler mProgessReceiver;
	
	public DownloadServiceConnection( Handler progressReceiver ) {
		mProgessReceiver = progressReceiver;
	}

	@Override
	public void onConnected(DownloadService.LocalBinder service) {
		mBinder = service;
		// The receiver is set before the pending request is sent again, so that request's progress
		// steps reach the client.
		mBinder.setProgressReceiver(mProgessReceiver);
		if (mGuideToAdd != null) {
			Guide g = mGuideToAdd;
			mGuideToAdd = null;
			addGuide(g, mMode);
		}
	}

	@Override
	public void onDisconnect(DownloadService.LocalBinder service ) {
		mBinder = null;
	}
	
	public void addGuide(Guide g, Mode mode ) {
		if ( mBinder != null ) {
			mBinder.startDownloadAndImport(g, mode);
		} else {
			mGuideToAdd = g;
			mMode = mode;
		}
	}
	
	/**
	 * Without a binder nothing is cancelled, and a pending request stays queued.
	 */
	public void cancelRequest(){
		if ( mBinder != null ) {
			mBinder.cancelRequest();
		}
	}

}
