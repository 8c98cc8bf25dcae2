package com.garsavex.guide;

/**
 * Posted when a package was acquired; message is the server's message for the user, if any.
 */
public class AcquirePackageSuccessfulEvent {
  private final int mCouponId;
  private final String mMessage;

  public AcquirePackageSuccessfulEvent(int couponId, String message) {
    mCouponId = couponId;
    mMessage = message;
  }

  public int getCouponId() {
    return mCouponId;
  }

  public String getMessage() {
    return mMessage;
  }
}
