package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManagerInterface;

/**
 * The common face of the app's activities and fragments: what the helpers that work for either of
 * them (download progress, dialogs) need from their host.
 */
public interface IActivity
{
	Activity getActivity();

	IDialogManager getDialogManager();

	Language getLanguage();

	String getString(int resId);

	String getString(int resId, Object... formatArgs);

	void runOnUiThread(Runnable action);

	void appendLaunchedFromExtra(Intent intent);

	String getLaunchedFromActivityName();

	boolean isLaunchedFrom(Class<? extends Activity> activityClass);

	void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus);
}
