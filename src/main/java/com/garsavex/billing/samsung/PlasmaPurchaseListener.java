package com.garsavex.billing.samsung;

import com.garsavex.billing.BillingListener;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;

/**
 * Turns the Samsung purchase result into {@link BillingListener} calls.
 */
public class PlasmaPurchaseListener implements PlasmaListener {

    private final BillingListener mBillingListener;

    public PlasmaPurchaseListener(BillingListener billingListener) {
        mBillingListener = billingListener;
    }

    @Override
    public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation) {
        if (mBillingListener == null) {
            return;
        }
        if (statusCode == Plasma.STATUS_CODE_SUCCESS && purchasedItemInformation != null) {
            mBillingListener.onSuccessfulPurchase(purchasedItemInformation.getItemId(),
                    purchasedItemInformation.getPurchaseId(), null);
        } else if (statusCode == Plasma.STATUS_CODE_CANCEL) {
            mBillingListener.onPurchaseCancelled();
        } else {
            mBillingListener.onPurchaseError();
        }
    }
}
