package com.garsavex.services;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garsavex.helpers.TwLog;

/**
 * Binds through the application context, so the binding does not depend on the activity's own
 * context. The callback receives the binder cast to LocalBinder.
 */
public class ServiceBindHelper<ServiceClass extends Service, LocalBinder extends IBinder> {


	private boolean isServiceBound = false;
	private LocalBinder localBinder = null;
	private Activity boundActivity = null;
	private Class<ServiceClass> serviceClass = null;
	private ServiceConnectedCallback<LocalBinder> callback = null;
	private ServiceConnection serviceConnection = new ServiceConnection() {


		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			localBinder = (LocalBinder) binder;
			if (null != callback) {
				callback.onConnected(localBinder);
			}
		}


		@Override
		public void onServiceDisconnected(ComponentName component) {
			localBinder = null;
			isServiceBound = false;
			if (null != callback) {
				// localBinder was cleared just above, so onDisconnect always receives null.
				callback.onDisconnect(localBinder);
			}
		}
	};


	public ServiceBindHelper(Class<ServiceClass> serviceClass, Activity boundActivity,
			ServiceConnectedCallback<LocalBinder> callback) {
		this.serviceClass = serviceClass;
		this.boundActivity = boundActivity;
		this.callback = callback;
	}


	public void doBindService() {
		if (!isServiceBound) {
			// Establish a connection with the service. We use an explicit
			// class name because we want a specific service implementation that
			// we know will be running in our own process (and thus won't be
			// supporting component replacement by other applications).
			Intent intent = new Intent(boundActivity, serviceClass);
			// Starting the service before binding keeps it alive after the activity unbinds.
			boundActivity.getApplicationContext().startService(intent); // make it live outside activity
			boundActivity.getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			// Set right away, before onServiceConnected arrives, so a second call before
			// connection does not bind again.
			isServiceBound = true;
		}
	}


	public void doUnbindService() {
		if (isServiceBound) {
			// Detach our existing connection.
			try {
				// Must use the same context and connection instance that bindService used.
				boundActivity.getApplicationContext().unbindService(serviceConnection);
			} catch (Exception e) {
				TwLog.e(getClass(), "Unbinding service failed: ", e);
			}
			// The flag is reset even if unbinding threw, so the next doBindService binds again.
			isServiceBound = false;
			localBinder = null;
		}
	}


	public boolean isServiceBound() {
		return isServiceBound;
	}


	public interface ServiceConnectedCallback<LocalBinder> {


		public void onConnected(LocalBinder service);


		public void onDisconnect(LocalBinder service);
	}


}
