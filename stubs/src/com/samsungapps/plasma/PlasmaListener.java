// Stand-in for Samsung Plasma in-app purchase (com.samsungapps.plasma, not served): the callback
// of a purchase request.
package com.samsungapps.plasma;

public interface PlasmaListener {
    void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation);
}
