// Stand-in for the Amazon In-App Purchasing API v1 (com.amazon.inapp.purchasing, not served).
// There is no Amazon store here: the registered observer hears that the SDK is available in
// sandbox mode, every item data request lists all SKUs as unavailable, and every purchase
// request fails. Nothing is ever bought (the app stays unpaid); only a test may set a paid receipt.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile BasePurchasingObserver sObserver;
    // Unpaid: null. Only test code sets it (by reflection), to a token purchases then succeed with.
    private static volatile String sPaidPurchaseTokenForTests;

    private PurchasingManager() {}

    public static void registerObserver(final BasePurchasingObserver observer) {
        sObserver = observer;
        if (observer == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                observer.onSdkAvailable(true);
            }
        });
    }

    public static String initiateItemDataRequest(Set<String> skus) {
        final String requestId = UUID.randomUUID().toString();
        final Set<String> unavailable = skus == null ? Collections.<String>emptySet() : new HashSet<>(skus);
        final BasePurchasingObserver observer = sObserver;
        if (observer != null) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    observer.onItemDataResponse(new ItemDataResponse(requestId,
                            ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS,
                            Collections.<String, Item>emptyMap(), unavailable));
                }
            });
        }
        return requestId;
    }

    public static String initiatePurchaseRequest(final String sku) {
        final String requestId = UUID.randomUUID().toString();
        final BasePurchasingObserver observer = sObserver;
        final String token = sPaidPurchaseTokenForTests;
        if (observer != null) {
            MAIN.post(new Runnable() {
                @Override public void run() {
                    observer.onPurchaseResponse(token == null
                            ? new PurchaseResponse(requestId, null, PurchaseResponse.PurchaseRequestStatus.FAILED, null)
                            : new PurchaseResponse(requestId, "test", PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, token)));
                }
            });
        }
        return requestId;
    }
}
