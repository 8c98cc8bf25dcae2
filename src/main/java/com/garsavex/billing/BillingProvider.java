/*
 * Defines the contract each store backend fulfils and holds the activity and listener they report
 * through. Callers must go through init, which is final, so both fields are always set before the
 * subclass's doInit runs.
 */
package com.garsavex.billing;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.R;

import java.util.List;

public abstract class BillingProvider {

    protected Activity mActivity;
    protected BillingListener mBillingListener;
    
    
    /*
     * Init methods
     */
    public final void init(final Activity activity, BillingListener listener) {

        mActivity = activity;
        mBillingListener = listener;
        doInit();
    }
    
    protected abstract void doInit();


    /*
     * Billing methods
     */
    public abstract void checkBillingSupported();
    
    public abstract void startBilling(PurchasableItem item);
    
    public abstract void retrieveInAppPurchaseDetails(List<String> inAppProductIds);

    public abstract void retrievePurchasedItems();
    
    public abstract void destroy();

    public abstract void consumePurchases(List<String> inAppProductId);



    public boolean handleOnActivityResult(int requestId, int resultCode, Intent data) {
        // Returns false to signal that the result was not handled; the Google backend overrides
        // this to hand results to its helper.
        return false;
    }

    
    /*
     * Getter methods
     */
    
    public int getResourceBillingNotSupported() {
        // Default message resource; the Amazon and Samsung backends override this with their own
        // not-supported text.
        return R.string.billing_not_supported;
    }
    
    public int getResourceBillingFailed() {
        return R.string.billing_failed;
    }


	
}
