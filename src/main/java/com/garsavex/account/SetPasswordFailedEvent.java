package com.garsavex.account;

/**
 * Posted when the password could not be set.
 */
public class SetPasswordFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public SetPasswordFailedEvent(String errorMessage, int errorCode) {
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
