package com.garsavex.account;

import com.garsavex.models.Language;

/**
 * The state of a silent sign-in that waits for the authenticator's result.
 */
public class PendingIdentityProviderSilentSignIn {

  private final boolean mForceSign;
  private final boolean mInForeground;
  private final long mNewLastCheckedSessionTime;
  private final Language mLanguage;

  public PendingIdentityProviderSilentSignIn(boolean forceSign, boolean inForeground, long newLastCheckedSessionTime,
                                             Language language) {
    mForceSign = forceSign;
    mInForeground = inForeground;
    mNewLastCheckedSessionTime = newLastCheckedSessionTime;
    mLanguage = language;
  }

  public boolean isForceSign() {
    return mForceSign;
  }

  public boolean isInForeground() {
    return mInForeground;
  }

  public long getNewLastCheckedSessionTime() {
    return mNewLastCheckedSessionTime;
  }

  public Language getLanguage() {
    return mLanguage;
  }
}
