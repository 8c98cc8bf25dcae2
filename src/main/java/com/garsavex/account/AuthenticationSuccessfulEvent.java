package com.garsavex.account;

/**
 * Posted by an authenticator when the identity provider authenticated the user.
 */
public class AuthenticationSuccessfulEvent {
  private final IdentityProvider mProvider;

  public AuthenticationSuccessfulEvent(IdentityProvider provider) {
    mProvider = provider;
  }

  public IdentityProvider getProvider() {
    return mProvider;
  }
}
