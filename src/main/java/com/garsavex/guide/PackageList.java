package com.garsavex.guide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The packages the server lists, each with the user's sale of it (if any), by coupon id.
 */
public final class PackageList {

  private final long mUserId;
  private final Map<Integer, PackageDataModel> mCouponIdToPackageMap;
  private final List<PackageDataModel> mPackages;

  public PackageList(long userId, List<PackageDataModel> packages) {
    mUserId = userId;
    mPackages = Collections.unmodifiableList(new ArrayList<>(packages));
    final Map<Integer, PackageDataModel> map = new LinkedHashMap<>();
    for (PackageDataModel model : packages) {
      map.put(model.getCouponId(), model);
    }
    mCouponIdToPackageMap = Collections.unmodifiableMap(map);
  }

  public long getUserId() {
    return mUserId;
  }

  public List<PackageDataModel> getPackages() {
    return mPackages;
  }

  /**
   * Null for an unknown coupon id.
   */
  public PackageDataModel getPackageDataModel(int couponId) {
    return mCouponIdToPackageMap.get(couponId);
  }

  public boolean isPurchased(int couponId, long userId) {
    final PackageDataModel model = mCouponIdToPackageMap.get(couponId);
    return model != null && model.isPurchased(userId);
  }

  @Override
  public String toString() {
    return "PackageList{" + "mPackages=" + mPackages + '}';
  }
}
