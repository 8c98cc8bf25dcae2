package com.garsavex.helpers;

import com.garsavex.activities.guide.GuideRestoredPurchaseCardModel;
import com.garsavex.activities.guide.PackageRestoredPurchaseCardModel;

import java.util.Date;

/**
 * The purchase date of a restored guide or package card (null for other cards).
 */
public class RestoredPurchaseCardModelDateExtractor implements ComparatorFactory.DateExtractor<Object> {

    @Override
    public Date getDate(Object item) {
        if (item instanceof GuideRestoredPurchaseCardModel) {
            return ((GuideRestoredPurchaseCardModel) item).getDate();
        }
        if (item instanceof PackageRestoredPurchaseCardModel) {
            return ((PackageRestoredPurchaseCardModel) item).getDate();
        }
        return null;
    }
}
