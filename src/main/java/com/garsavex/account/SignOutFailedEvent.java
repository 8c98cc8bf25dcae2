package com.garsavex.account;

/**
 * Posted when signing out failed.
 */
public class SignOutFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public SignOutFailedEvent(String errorMessage, int errorCode) {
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
