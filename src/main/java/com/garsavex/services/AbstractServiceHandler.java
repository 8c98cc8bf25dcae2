package com.garsavex.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Handles the messages of an {@link AbstractService} on the service's own looper.
 */
public abstract class AbstractServiceHandler extends Handler {

	public AbstractServiceHandler(Looper looper) {
		super(looper);
	}

	@Override
	public abstract void handleMessage(Message msg);
}
