package com.garsavex.account;

/**
 * Posted when the sign-up e-mail could not be sent.
 */
public class SendSignUpEmailFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public SendSignUpEmailFailedEvent(String errorMessage, int errorCode) {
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
