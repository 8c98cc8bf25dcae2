package com.garsavex.activities.guide;

import com.garsavex.guide.GuideRestoredPurchase;

import java.util.Date;

/**
 * A row of the restore-purchases list that shows a restored guide purchase.
 */
public class GuideRestoredPurchaseCardModel {
    private final GuideRestoredPurchase mGuideRestoredPurchase;

    public GuideRestoredPurchaseCardModel(GuideRestoredPurchase restoredPurchase) {
        mGuideRestoredPurchase = restoredPurchase;
    }

    public GuideRestoredPurchase getGuideRestoredPurchase() {
        return mGuideRestoredPurchase;
    }

    /** The date of the purchase. */
    public Date getDate() {
        return mGuideRestoredPurchase.getDate();
    }
}
