package com.garsavex.account;

/**
 * Posted after sign-out; interactive is false when the session was invalidated by the app rather than by the user.
 */
public class SignOutSuccessfulEvent {
  private final boolean mInteractive;
  private final IdentityProvider mProvider;

  public SignOutSuccessfulEvent(boolean interactive, IdentityProvider provider) {
    mInteractive = interactive;
    mProvider = provider;
  }

  public boolean isInteractive() {
    return mInteractive;
  }

  public IdentityProvider getProvider() {
    return mProvider;
  }
}
