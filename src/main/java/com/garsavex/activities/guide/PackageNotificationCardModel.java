package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

/**
 * The notification row of a package in the guide list.
 */
public class PackageNotificationCardModel implements GuideGridCardModel, PackageGridCardModel {
    private final PackageDataModel mPackageDataModel;

    public PackageNotificationCardModel(PackageDataModel packageDataModel) {
        mPackageDataModel = packageDataModel;
    }

    @Override
    public PackageDataModel getPackageDataModel() {
        return mPackageDataModel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackageNotificationCardModel
                && ((PackageNotificationCardModel) o).mPackageDataModel.getCouponId() == mPackageDataModel.getCouponId();
    }

    @Override
    public int hashCode() {
        return mPackageDataModel.getCouponId();
    }
}
