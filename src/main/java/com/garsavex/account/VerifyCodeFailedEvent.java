package com.garsavex.account;

/**
 * Posted when the sign-up code could not be verified.
 */
public class VerifyCodeFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public VerifyCodeFailedEvent(String errorMessage, int errorCode) {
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
