package com.garsavex.guide;

import com.garsavex.models.Language;

import java.io.Serializable;

/**
 * A package sale the server holds for this device or user.
 */
public class PackageMobileSale implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String mName;
  private final int mCouponId;
  private final long mMobileSaleId;
  private final Language mLanguage;
  private final long mLinkedUserId;
  private final String mLinkedUserEmail;
  private final String mNotification;
  private final int mUsesLeft;

  public PackageMobileSale(String name, int couponId, long mobileSaleId, Language language, long linkedUserId,
                           String linkedUserEmail, String notification, int usesLeft) {
    mName = name;
    mCouponId = couponId;
    mMobileSaleId = mobileSaleId;
    mLanguage = language;
    mLinkedUserId = linkedUserId;
    mLinkedUserEmail = linkedUserEmail;
    mNotification = notification;
    mUsesLeft = usesLeft;
  }

  public String getName() {
    return mName;
  }

  public int getCouponId() {
    return mCouponId;
  }

  public long getMobileSaleId() {
    return mMobileSaleId;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  public long getLinkedUserId() {
    return mLinkedUserId;
  }

  public String getLinkedUserEmail() {
    return mLinkedUserEmail;
  }

  public String getNotification() {
    return mNotification;
  }

  public int getUsesLeft() {
    return mUsesLeft;
  }

  @Override
  public String toString() {
    return "PackageMobileSale{couponId=" + mCouponId + ", linkedUserId=" + mLinkedUserId + ", mobileSaleId=" + mMobileSaleId + '}';
  }
}
