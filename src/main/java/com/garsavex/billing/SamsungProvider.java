/*
 * Connects the shared billing interface to the Samsung Plasma library. Only purchases are wired
 * up, and each one creates a fresh Plasma client whose listener forwards results to the billing
 * listener. Detail lookups only reject empty input, and the other operations do nothing.
 */
package com.garsavex.billing;

import com.samsungapps.plasma.Plasma;
import com.garsavex.R;
import com.garsavex.billing.samsung.PlasmaPurchaseListener;
import com.garsavex.helpers.TwLog;

import java.util.List;

public class SamsungProvider extends BillingProvider {
    
    @Override
    public void doInit() {
        
    }
    
    @Override
    public void checkBillingSupported() {

    }

    @Override
    public void startBilling(final PurchasableItem item) {
        TwLog.v(getClass(), "DDEBUG SAMSUNG: " + item.getMarketProductCode());
        // A new client is built for each purchase, bound to the product group id resource and the
        // current activity. The item is identified by its market product code rather than the
        // in-app product id.
        Plasma plasma = new Plasma(mActivity.getResources().getString(R.string.samsung_product_group_id), mActivity);
        plasma.setPlasmaListener(new PlasmaPurchaseListener(mBillingListener));
        plasma.requestPurchaseItem(0, item.getMarketProductCode());
    }
    
    @Override
    public void retrieveInAppPurchaseDetails(List<String> inAppProductIds) {
        if (inAppProductIds == null || inAppProductIds.isEmpty()) {
            TwLog.w(getClass(), "Ignoring in-app-purchase info request for empty SKU list...");
            return;
        }
        
        
        
    }

    
    @Override
    public void retrievePurchasedItems() {

    }

    @Override
    public void consumePurchases(List<String> purchasableIds) {

    }
    
    @Override
    public void destroy() {

    }

    @Override
    public int getResourceBillingNotSupported() {
        return R.string.samsung_billing_not_supported;
    }

    
    
}
