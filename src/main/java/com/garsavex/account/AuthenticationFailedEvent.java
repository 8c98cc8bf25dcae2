package com.garsavex.account;

/**
 * Posted by an authenticator when the identity provider could not authenticate the user.
 */
public class AuthenticationFailedEvent {
  public AuthenticationFailedEvent() {
  }
}
