package com.garsavex.billing;

import java.util.List;

/**
 * Results of a {@link BillingProvider}.
 */
public interface BillingListener {

    void onSuccessfulPurchase(String inAppItemId);

    /**
     * A purchase finished and was verified: the product id, the store's order id and the purchase
     * token.
     */
    void onSuccessfulPurchase(String sku, String orderId, String purchaseToken);

    void onInvalidInAppPurchaseId();

    void onPurchaseError();

    void onPurchaseError(String message);

    void onPurchaseCancelled();

    void onBillingNotSupported();

    void onItemAlreadyPurchased();

    void onPurchasesConsumeResult(List<String> purchaseTokens, boolean resultOK);

    /**
     * Prices of the requested products, or the owned purchases (with order id, token and date).
     */
    void onInAppInformationRetrieved(List<InAppPurchaseInformation> inAppInformations);
}
