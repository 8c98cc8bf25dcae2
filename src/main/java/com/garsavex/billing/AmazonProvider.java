/*
 * Adapts the shared billing interface to the Amazon purchasing library. Initialization registers
 * one observer that carries the billing listener. Purchase and item-data requests are fired
 * through PurchasingManager, and their results arrive at that observer rather than as return
 * values. Checking support, listing owned items, consuming and teardown do nothing here.
 */
package com.garsavex.billing;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garsavex.R;
import com.garsavex.billing.amazon.AmazonInappObserver;
import com.garsavex.helpers.TwLog;

import java.util.HashSet;
import java.util.List;

public class AmazonProvider extends BillingProvider {

    private AmazonInappObserver mInAppObserver;

    
    @Override
    public void doInit() {
        // The null check keeps repeated init calls from registering a second observer, so the
        // listener captured here is the one passed to the first init.
        if(mInAppObserver == null) {
            mInAppObserver = new AmazonInappObserver(mActivity.getApplicationContext());
            mInAppObserver.setBillingListener(mBillingListener);
            PurchasingManager.registerObserver(mInAppObserver);
        }
    }
    
    @Override
    public void checkBillingSupported() {

    }

    @Override
    public void startBilling(final PurchasableItem item) {
        // Only the request id comes back from this call; the purchase outcome reaches the
        // observer.
        String requestId = PurchasingManager.initiatePurchaseRequest(item.getInAppProductId());
        TwLog.d(getClass(), "DDEBUG: AMAZON; request id: " + requestId);
    }


    

    @Override
    public void retrieveInAppPurchaseDetails(List<String> inAppProductIds) {
        if (inAppProductIds == null || inAppProductIds.isEmpty()) {
            TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
            return;
        }


        // The item data is delivered asynchronously to the registered observer.
        PurchasingManager.initiateItemDataRequest(new HashSet<String>(inAppProductIds));

    }

    @Override
    public void retrievePurchasedItems() {

    }

    @Override
    public void consumePurchases(List<String> inAppProductId) {

    }

    @Override
    public void destroy() {

    }

    @Override
    public int getResourceBillingNotSupported() {
        return R.string.amazon_billing_not_supported;
    }

    
    
}
