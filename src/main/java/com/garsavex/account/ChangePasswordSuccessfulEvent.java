package com.garsavex.account;

/**
 * Posted when the password of the signed-in user was changed.
 */
public class ChangePasswordSuccessfulEvent {
  private final User mUser;

  public ChangePasswordSuccessfulEvent(User user) {
    mUser = user;
  }

  public User getUser() {
    return mUser;
  }
}
