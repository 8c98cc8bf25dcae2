package com.garsavex.account;

/**
 * Posted when the user data could not be refreshed.
 */
public class RefreshUserDataFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public RefreshUserDataFailedEvent(String errorMessage, int errorCode) {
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
