package com.garsavex.account;

/**
 * Posted when the password could not be reset.
 */
public class ResetPasswordFailedEvent {
  private final long mUserId;
  private final String mErrorMessage;
  private final int mErrorCode;

  public ResetPasswordFailedEvent(long userId, String errorMessage, int errorCode) {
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
