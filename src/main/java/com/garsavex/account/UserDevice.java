package com.garsavex.account;

import com.garsavex.helpers.Platform;

import java.io.Serializable;
import java.util.Date;

/**
 * A device registered to the user's account, as listed by the server.
 */
public class UserDevice implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String mId;
  private final Platform mPlatform;
  private final String mModel;
  private final Date mLastLoggedIn;
  private final Date mLastSynced;
  private final boolean mActive;
  private final boolean mCurrent;

  public UserDevice(String mobileDeviceId, Platform platform, String model, Date lastLoggedIn, Date lastSynced,
                    boolean active, boolean isCurrentDevice) {
    mId = mobileDeviceId;
    mPlatform = platform;
    mModel = model;
    mLastLoggedIn = lastLoggedIn;
    mLastSynced = lastSynced;
    mActive = active;
    mCurrent = isCurrentDevice;
  }

  /**
   * The server's mobile device id.
   */
  public String getId() {
    return mId;
  }

  public Platform getPlatform() {
    return mPlatform;
  }

  public String getModel() {
    return mModel;
  }

  public Date getLastLoggedIn() {
    return mLastLoggedIn;
  }

  public Date getLastSynced() {
    return mLastSynced;
  }

  public boolean isActive() {
    return mActive;
  }

  /**
   * True when the device is activated on the account (it counts towards the device limit).
   */
  public boolean isValidated() {
    return mActive;
  }

  /**
   * The later of the last sign-in and the last sync, or null when the server gave neither.
   */
  public Date getLastUpdated() {
    if (mLastLoggedIn == null) {
      return mLastSynced;
    }
    if (mLastSynced == null) {
      return mLastLoggedIn;
    }
    return mLastSynced.after(mLastLoggedIn) ? mLastSynced : mLastLoggedIn;
  }

  /**
   * True for the device this app runs on.
   */
  public boolean isCurrent() {
    return mCurrent;
  }

  @Override
  public String toString() {
    return "UserDevice{" +
        "mId='" + mId + '\'' +
        ", mPlatform=" + mPlatform +
        ", mModel='" + mModel + '\'' +
        ", mLastLoggedIn=" + mLastLoggedIn +
        ", mLastSynced=" + mLastSynced +
        ", mActive=" + mActive +
        ", mCurrent=" + mCurrent +
        '}';
  }
}
