package com.garsavex.account;

/**
 * Posted when a device could not be deactivated.
 */
public class DeactivateDeviceFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public DeactivateDeviceFailedEvent(String errorMessage, int errorCode) {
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
