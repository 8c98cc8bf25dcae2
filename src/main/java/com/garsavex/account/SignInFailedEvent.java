package com.garsavex.account;

import java.util.List;

/**
 * Posted when a sign-in fails. Carries the server's message and code and, for a device-limit failure, the user id, the request code and the device list.
 */
public class SignInFailedEvent {
  private final String mErrorMessage;
  private final int mErrorCode;
  private final long mUserId;
  private final String mCode;
  private final List<UserDevice> mDevices;
  private final int mActiveDeviceLimit;

  public SignInFailedEvent(String errorMessage, int errorCode, long userId, String code, List<UserDevice> devices, int activeDeviceLimit) {
    mErrorMessage = errorMessage;
    mErrorCode = errorCode;
    mUserId = userId;
    mCode = code;
    mDevices = devices;
    mActiveDeviceLimit = activeDeviceLimit;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public long getUserId() {
    return mUserId;
  }

  public String getCode() {
    return mCode;
  }

  public List<UserDevice> getDevices() {
    return mDevices;
  }

  public int getActiveDeviceLimit() {
    return mActiveDeviceLimit;
  }
}
