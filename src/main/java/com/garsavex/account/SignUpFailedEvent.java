package com.garsavex.account;

/**
 * Posted when signing up failed.
 */
public class SignUpFailedEvent {
  private final long mUserId;
  private final String mErrorMessage;
  private final int mErrorCode;

  public SignUpFailedEvent(long userId, String errorMessage, int errorCode) {
    mUserId = userId;
    mErrorMessage = errorMessage;
    mErrorCode = errorCode;
  }

  public long getUserId() {
    return mUserId;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
