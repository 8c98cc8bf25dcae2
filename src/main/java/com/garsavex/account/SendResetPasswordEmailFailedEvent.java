package com.garsavex.account;

/**
 * Posted when the reset-password e-mail could not be sent.
 */
public class SendResetPasswordEmailFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public SendResetPasswordEmailFailedEvent(String errorMessage, int errorCode) {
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
