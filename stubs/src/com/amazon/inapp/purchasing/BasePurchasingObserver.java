// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served):
// the observer base class whose callbacks PurchasingManager calls on the main thread.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
    private final Context mContext;

    public BasePurchasingObserver(Context context) {
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    public void onSdkAvailable(boolean isSandboxMode) {}

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {}

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {}
}
