package com.garsavex.guide;

/**
 * Posted when a package could not be acquired.
 */
public class AcquirePackageFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public AcquirePackageFailedEvent(String errorMessage, int errorCode) {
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
