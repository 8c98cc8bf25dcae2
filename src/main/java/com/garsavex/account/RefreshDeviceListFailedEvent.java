package com.garsavex.account;

/**
 * Posted when the device list could not be refreshed.
 */
public class RefreshDeviceListFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public RefreshDeviceListFailedEvent(String errorMessage, int errorCode) {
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
