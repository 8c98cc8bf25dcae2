/*
 * Satisfies the Authenticator interface without doing any sign-in work: each of its five methods
 * only writes an info log line tagged with the runtime class, so callers get no session, no result
 * and no error.
 */
package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.garsavex.helpers.TwLog;

/**
 * Null object implementation of the {@link Authenticator} interface that only logs the calls.
 */
public class NullAuthenticator implements Authenticator
{
  @Override
  public void authenticateForSignIn(Activity activity)
  {
    TwLog.i(getClass(), "authenticateForSignIn called.");
  }

  @Override
  public void authenticateForSignIn(Fragment fragment)
  {
    TwLog.i(getClass(), "authenticateForSignIn called.");
  }

  @Override
  public void authenticateForSignInSilently(Context context)
  {
    TwLog.i(getClass(), "authenticateForSignInSilently called.");
  }

  @Override
  public void invalidateSession(Context context)
  {
    TwLog.i(getClass(), "invalidateSession called.");
  }

  /**
   * The request code, result code and data are ignored, so any result routed here is dropped after
   * the log line.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    TwLog.i(getClass(), "onActivityResult called.");
  }
}
