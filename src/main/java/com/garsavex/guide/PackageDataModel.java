/*
 * Immutable record of one package coupon for one linked user, holding its language, remaining
 * uses, deal, promotion flag and linked emails. Acquisition and purchase are both read from
 * mLinkedUserId, where -1 marks an unacquired package. Equality and hashing use only the coupon id
 * and the linked user.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;

import java.util.Collections;
import java.util.List;

public class PackageDataModel {
  /**
   * Marks a package that is not linked to any user; isAcquired compares against it.
   */
  public static final long UNACQUIRED_PACKAGE_LINKED_USER_ID = -1;

  private final int mCouponId;
  private final Language mLanguage;
  private final String mName;
  private final long mLinkedUserId;
  private final String mNotification;
  private final int mUsesLeft;
  private final PackageDeal mPackageDeal;
  private final boolean mIsPromoted;
  private final List<String> mLinkedUserEmails;

  public PackageDataModel(int couponId, Language language, String name, long linkedUserId,
                          List<String> linkedUserEmails, String notification, int usesLeft,
                          PackageDeal packageDeal, boolean isPromoted) {
    mCouponId = couponId;
    mLanguage = language;
    mName = name;
    mLinkedUserId = linkedUserId;
    mLinkedUserEmails = linkedUserEmails;
    mNotification = notification;
    mUsesLeft = usesLeft;
    mPackageDeal = packageDeal;
    mIsPromoted = isPromoted;
  }

  public int getCouponId() {
    return mCouponId;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  public String getName() {
    return mName;
  }

  public long getLinkedUserId() {
    return mLinkedUserId;
  }

  public List<String> getLinkedUserEmails() {
    // A null email list is returned as an empty list.
    return mLinkedUserEmails != null ? mLinkedUserEmails : Collections.emptyList();
  }

  public String getNotification() {
    return mNotification;
  }

  public int getUsesLeft() {
    return mUsesLeft;
  }

  public PackageDeal getPackageDeal() {
    return mPackageDeal;
  }

  public boolean isPromoted() {
    return mIsPromoted;
  }

  public boolean isAcquired() {
    return mLinkedUserId != UNACQUIRED_PACKAGE_LINKED_USER_ID;
  }

  public boolean isPurchased(long userId) {
    // Unlike GuideDataModel.isAccessible there is no 0 wildcard here; only an exact id match
    // counts.
    return mLinkedUserId == userId;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PackageDataModel that = (PackageDataModel)o;

    // The name, uses left and other fields are ignored, so two models for the same coupon and user
    // are equal even when their uses left differ.
    if (mCouponId != that.mCouponId) return false;
    return mLinkedUserId == that.mLinkedUserId;
  }

  @Override
  public int hashCode() {
    int result = mCouponId;
    // Uses the same halves-XOR folding as GuideDataModel, so an id of -1 contributes 0 and the
    // hash is 31 * couponId.
    result = 31 * result + (int)(mLinkedUserId ^ (mLinkedUserId >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "PackageDataModel{" +
        "mCouponId=" + mCouponId +
        ", mLanguage=" + mLanguage +
        ", mName='" + mName + '\'' +
        ", mLinkedUserId=" + mLinkedUserId +
        ", mLinkedUserEmails=" + mLinkedUserEmails +
        ", mNotification='" + mNotification + '\'' +
        ", mUsesLeft=" + mUsesLeft +
        ", mPackageDeal=" + mPackageDeal +
        ", mIsPromoted=" + mIsPromoted +
        '}';
  }
}
