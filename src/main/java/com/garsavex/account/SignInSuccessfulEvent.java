package com.garsavex.account;

/**
 * Posted when a user signed in (or signed up) and was stored as the signed-in user.
 */
public class SignInSuccessfulEvent {
  private final User mUser;

  public SignInSuccessfulEvent(User user) {
    mUser = user;
  }

  public User getUser() {
    return mUser;
  }
}
