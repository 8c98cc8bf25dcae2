package com.garsavex.account;

/**
 * Posted when a user data update was stored; carries the caller's request code.
 */
public class UpdateUserDataSuccessfulEvent {
  private final User mUser;
  private final String mRequestCode;

  public UpdateUserDataSuccessfulEvent(User user, String requestCode) {
    mUser = user;
    mRequestCode = requestCode;
  }

  public User getUser() {
    return mUser;
  }

  public String getRequestCode() {
    return mRequestCode;
  }
}
