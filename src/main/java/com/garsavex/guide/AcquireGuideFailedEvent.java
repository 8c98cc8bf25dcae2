package com.garsavex.guide;

/**
 * Posted when a guide could not be acquired; the message comes from the server when it sent one.
 */
public class AcquireGuideFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;

  public AcquireGuideFailedEvent(String errorMessage, int errorCode) {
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
