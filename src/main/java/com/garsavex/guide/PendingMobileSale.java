package com.garsavex.guide;

import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.api.AddMobileSaleRequest;

import java.io.Serializable;
import java.util.UUID;

/**
 * A sale whose AddMobileSaleRequest did not reach the server. It is kept on disk and sent again,
 * with the same request id, on the next sync.
 */
public class PendingMobileSale implements Serializable {

  private static final long serialVersionUID = 1L;

  private final UUID mRequestId;
  private final float mPricePoint;
  private final Boolean mIsBillable;
  private final Boolean mIsUpgrade;
  private final int mDiscountCouponId;
  private final String mOrderId;
  private final String mPurchaseToken;
  private final String mInAppPurchaseId;
  private final int mContentPartnerProductId;
  private final String mIsoCurrency;
  private final int mCouponId;
  private final int mLocationId;
  private final MobilePurchaseType mMobilePurchaseType;
  private final boolean mHasLocation;
  private final double mLatitude;
  private final double mLongitude;
  private final long mUserId;
  private final long mVoucherId;

  public PendingMobileSale(AddMobileSaleRequest request) {
    mRequestId = request.getRequestId();
    mPricePoint = request.getPricePoint();
    mIsBillable = request.getIsBillable();
    mIsUpgrade = request.getIsUpgrade();
    mDiscountCouponId = request.getDiscountCouponId();
    mOrderId = request.getOrderId();
    mPurchaseToken = request.getPurchaseToken();
    mInAppPurchaseId = request.getInAppPurchaseId();
    mContentPartnerProductId = request.getContentPartnerProductId();
    mIsoCurrency = request.getIsoCurrency();
    mCouponId = request.getCouponId();
    mLocationId = request.getLocationId();
    mMobilePurchaseType = request.getMobilePurchaseType();
    final android.location.Location location = request.getLocation();
    mHasLocation = location != null;
    mLatitude = location != null ? location.getLatitude() : 0;
    mLongitude = location != null ? location.getLongitude() : 0;
    mUserId = request.getUserId();
    mVoucherId = request.getVoucherId();
  }

  public UUID getRequestId() {
    return mRequestId;
  }

  public float getPricePoint() {
    return mPricePoint;
  }

  public Boolean getIsBillable() {
    return mIsBillable;
  }

  public Boolean getIsUpgrade() {
    return mIsUpgrade;
  }

  public int getDiscountCouponId() {
    return mDiscountCouponId;
  }

  public String getOrderId() {
    return mOrderId;
  }

  public String getPurchaseToken() {
    return mPurchaseToken;
  }

  public String getInAppPurchaseId() {
    return mInAppPurchaseId;
  }

  public int getContentPartnerProductId() {
    return mContentPartnerProductId;
  }

  public String getIsoCurrency() {
    return mIsoCurrency;
  }

  public int getCouponId() {
    return mCouponId;
  }

  public int getLocationId() {
    return mLocationId;
  }

  public MobilePurchaseType getMobilePurchaseType() {
    return mMobilePurchaseType;
  }

  /**
   * The location the sale was made at, or null.
   */
  public android.location.Location getLocation() {
    if (!mHasLocation) return null;
    final android.location.Location location = new android.location.Location("pending_mobile_sale");
    location.setLatitude(mLatitude);
    location.setLongitude(mLongitude);
    return location;
  }

  public long getUserId() {
    return mUserId;
  }

  public long getVoucherId() {
    return mVoucherId;
  }
}
