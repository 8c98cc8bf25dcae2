package com.garsavex.account;

/**
 * Posted when the server rejected the sign-up input.
 */
public class CheckUserInputFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;
  private final long mUserId;
  private final String mUsername;
  private final String mPassword;

  public CheckUserInputFailedEvent(String errorMessage, int errorCode, long userId, String username, String password) {
    mErrorMessage = errorMessage;
    mErrorCode = errorCode;
    mUserId = userId;
    mUsername = username;
    mPassword = password;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public int getErrorCode() {
    return mErrorCode;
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
