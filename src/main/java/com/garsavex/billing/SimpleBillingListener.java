package com.garsavex.billing;

import android.content.Context;

import com.garsavex.helpers.TwLog;

import java.util.List;

/**
 * A {@link BillingListener} that only logs; override the callbacks of interest.
 */
public class SimpleBillingListener implements BillingListener {

    protected final Context mContext;

    public SimpleBillingListener(Context context) {
        mContext = context;
    }

    @Override
    public void onSuccessfulPurchase(String inAppItemId) {
        TwLog.d(getClass(), "onSuccessfulPurchase: " + inAppItemId);
    }

    @Override
    public void onSuccessfulPurchase(String sku, String orderId, String purchaseToken) {
        TwLog.d(getClass(), "onSuccessfulPurchase: " + sku + ", order " + orderId);
    }

    @Override
    public void onInvalidInAppPurchaseId() {
        TwLog.d(getClass(), "onInvalidInAppPurchaseId");
    }

    @Override
    public void onPurchaseError() {
        TwLog.d(getClass(), "onPurchaseError");
    }

    @Override
    public void onPurchaseError(String message) {
        TwLog.d(getClass(), "onPurchaseError: " + message);
    }

    @Override
    public void onPurchaseCancelled() {
        TwLog.d(getClass(), "onPurchaseCancelled");
    }

    @Override
    public void onBillingNotSupported() {
        TwLog.d(getClass(), "onBillingNotSupported");
    }

    @Override
    public void onItemAlreadyPurchased() {
        TwLog.d(getClass(), "onItemAlreadyPurchased");
    }

    @Override
    public void onPurchasesConsumeResult(List<String> purchaseTokens, boolean resultOK) {
        TwLog.d(getClass(), "onPurchasesConsumeResult: " + purchaseTokens + ", " + resultOK);
    }

    @Override
    public void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInformations) {
        TwLog.d(getClass(), "onInAppInformationRetrieved: " + inAppInformations);
    }
}
