package com.garsavex.account;

/**
 * Posted when the server accepted the sign-up input.
 */
public class CheckUserInputSuccessfulEvent {
  private final long mUserId;
  private final String mUsername;
  private final String mPassword;

  public CheckUserInputSuccessfulEvent(long userId, String username, String password) {
    mUserId = userId;
    mUsername = username;
    mPassword = password;
  }

  public long getUserId() {
    return mUserId;
  }

  public String getUsername() {
    return mUsername;
  }

  public String getPassword() {
    return mPassword;
  }
}
