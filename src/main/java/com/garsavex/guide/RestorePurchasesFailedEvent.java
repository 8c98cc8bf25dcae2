package com.garsavex.guide;

/**
 * Posted when purchases could not be restored.
 */
public class RestorePurchasesFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public RestorePurchasesFailedEvent(String errorMessage, int errorCode) {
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
