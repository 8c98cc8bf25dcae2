package com.garsavex.account;

/**
 * Posted when the password could not be changed.
 */
public class ChangePasswordFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public ChangePasswordFailedEvent(String errorMessage, int errorCode) {
    mErrorMessage = errorMessage;
    mErrorCode = errorCode;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
