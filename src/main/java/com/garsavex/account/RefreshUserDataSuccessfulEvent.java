package com.garsavex.account;

/**
 * Posted with the refreshed signed-in user.
 */
public class RefreshUserDataSuccessfulEvent {
  private final User mUser;

  public RefreshUserDataSuccessfulEvent(User user) {
    mUser = user;
  }

  public User getUser() {
    return mUser;
  }
}
