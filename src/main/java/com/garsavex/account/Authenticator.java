package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

/**
 * The provider-side part of signing in. Results are posted as {@link AuthenticationSuccessfulEvent}
 * or {@link AuthenticationFailedEvent}. Methods are called on the main thread.
 */
public interface Authenticator {

  void authenticateForSignIn(Activity activity);

  void authenticateForSignIn(Fragment fragment);

  void authenticateForSignInSilently(Context context);

  void invalidateSession(Context context);

  void onActivityResult(int requestCode, int resultCode, Intent data);
}
