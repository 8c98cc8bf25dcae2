package com.garsavex.activities.guide;

import com.garsavex.guide.PackageDataModel;

/**
 * A row that shows a package.
 */
public interface PackageGridCardModel {
    PackageDataModel getPackageDataModel();
}
