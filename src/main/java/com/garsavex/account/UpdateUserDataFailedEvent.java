package com.garsavex.account;

/**
 * Posted when a user data update failed; carries the data that was to be stored and the caller's request code.
 */
public class UpdateUserDataFailedEvent {
  private final UserData mUpdatedUserData;
  private final String mRequestCode;
  private final String mErrorMessage;
  private final int mErrorCode;

  public UpdateUserDataFailedEvent(UserData updatedUserData, String requestCode, String errorMessage, int errorCode) {
    mUpdatedUserData = updatedUserData;
    mRequestCode = requestCode;
    mErrorMessage = errorMessage;
    mErrorCode = errorCode;
  }

  public UserData getUpdatedUserData() {
    return mUpdatedUserData;
  }

  public String getRequestCode() {
    return mRequestCode;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public int getErrorCode() {
    return mErrorCode;
  }
}
