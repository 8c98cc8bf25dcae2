package com.garsavex.account.garsavex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garsavex.account.AuthenticationSuccessfulEvent;
import com.garsavex.account.Authenticator;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.NetworkManager;

import de.greenrobot.event.EventBus;

/**
 * Password sign-in has no external step, so every sign-in path reports success at once by posting
 * AuthenticationSuccessfulEvent on the default EventBus. Only subscribers registered at that
 * moment receive it.
 */
public class GarsavexAuthenticator implements Authenticator {

	private final String mPassword;

	/**
	 * The password is passed unchanged to each GarsavexIdentityProvider that the sign-in methods
	 * create.
	 */
	public GarsavexAuthenticator(String password) {
		mPassword = password;
	}

	@Override
	public void authenticateForSignIn(Activity activity) {
		EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new GarsavexIdentityProvider(mPassword)));
	}

	@Override
	public void authenticateForSignIn(Fragment fragment) {
		EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new GarsavexIdentityProvider(mPassword)));
	}

	@Override
	public void authenticateForSignInSilently(Context context) {
		//It is always possible to sign in silently.
		EventBus.getDefault().post(new AuthenticationSuccessfulEvent(new GarsavexIdentityProvider(mPassword)));
	}

	@Override
	public void invalidateSession(Context context) {
		//Clearing the session is the only thing that needs to be done.
		NetworkManager.getInstance().clearSession();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		//There is no action for onActivityResult when using plain Garsavex authentication.
		TwLog.i(getClass(), "onActivityResult called.");

	}
}
