package com.garsavex.account;

/**
 * Posted with the signed-in user carrying the refreshed device list.
 */
public class RefreshDeviceListSuccessfulEvent {
  private final User mUser;

  public RefreshDeviceListSuccessfulEvent(User user) {
    mUser = user;
  }

  public User getUser() {
    return mUser;
  }
}
