package com.garsavex.account;

/**
 * Posted when the e-mail change e-mail could not be sent.
 */
public class SendEmailChangeEmailFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public SendEmailChangeEmailFailedEvent(String errorMessage, int errorCode) {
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
