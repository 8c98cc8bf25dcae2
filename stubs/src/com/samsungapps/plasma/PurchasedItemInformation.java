// Stand-in for Samsung Plasma in-app purchase (com.samsungapps.plasma, not served): the record of
// a finished purchase.
package com.samsungapps.plasma;

public class PurchasedItemInformation {
    private final String mItemId;
    private final String mPurchaseId;

    public PurchasedItemInformation(String itemId, String purchaseId) {
        mItemId = itemId;
        mPurchaseId = purchaseId;
    }

    public String getItemId() { return mItemId; }
    public String getPurchaseId() { return mPurchaseId; }
}
