package com.garsavex.activities.guide;

import com.garsavex.guide.PackageRestoredPurchase;

import java.util.Date;

/**
 * A row of the restore-purchases list that shows a restored package purchase.
 */
public class PackageRestoredPurchaseCardModel {
    private final PackageRestoredPurchase mPackageRestoredPurchase;

    public PackageRestoredPurchaseCardModel(PackageRestoredPurchase restoredPurchase) {
        mPackageRestoredPurchase = restoredPurchase;
    }

    public PackageRestoredPurchase getPackageRestoredPurchase() {
        return mPackageRestoredPurchase;
    }

    /** The date of the purchase. */
    public Date getDate() {
        return mPackageRestoredPurchase.getDate();
    }
}
