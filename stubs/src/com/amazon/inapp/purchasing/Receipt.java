// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served):
// the receipt of a purchase.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;
    private final String mPurchaseToken;

    public Receipt(String sku, String purchaseToken) {
        mSku = sku;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() { return mSku; }
    public String getPurchaseToken() { return mPurchaseToken; }
}
