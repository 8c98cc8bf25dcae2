/*
 * Wraps one PackageDataModel as a grid item. Equality and hash code come entirely from the wrapped
 * model, so two wrappers of equal package data are interchangeable.
 */
package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

public class PackageCardModel implements PackageGridCardModel {
	// Private Members

    private final PackageDataModel mPackageDataModel;


    // Construction

    public PackageCardModel(PackageDataModel packageDataModel) {
        mPackageDataModel = packageDataModel;
    }

    @Override
    public PackageDataModel getPackageDataModel() {
        return mPackageDataModel;
    }


    // Overrides

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        PackageCardModel that = (PackageCardModel)o;

        // Two wrappers holding null are equal. The class check above means a subclass instance
        // never equals this one.
        return mPackageDataModel != null ? mPackageDataModel.equals(that.mPackageDataModel) : that.mPackageDataModel == null;
    }

    @Override
    public int hashCode() {
        return mPackageDataModel != null ? mPackageDataModel.hashCode() : 0;
    }
}
