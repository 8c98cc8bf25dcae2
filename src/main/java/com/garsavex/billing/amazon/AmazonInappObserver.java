package com.garsavex.billing.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.garsavex.billing.BillingListener;
import com.garsavex.billing.InAppPurchaseInformation;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the Amazon purchasing callbacks into {@link BillingListener} calls.
 */
public class AmazonInappObserver extends BasePurchasingObserver {

    private BillingListener mBillingListener;

    public AmazonInappObserver(Context context) {
        super(context);
    }

    public void setBillingListener(BillingListener billingListener) {
        mBillingListener = billingListener;
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        TwLog.d(getClass(), "Amazon purchasing available, sandbox: " + isSandboxMode);
    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
        if (mBillingListener == null) {
            return;
        }
        final List<InAppPurchaseInformation> informationList = new ArrayList<>();
        if (itemDataResponse.getItemDataRequestStatus() != ItemDataResponse.ItemDataRequestStatus.FAILED
                && itemDataResponse.getItemData() != null) {
            for (Map.Entry<String, Item> entry : itemDataResponse.getItemData().entrySet()) {
                final Item item = entry.getValue();
                informationList.add(new InAppPurchaseInformation(entry.getKey(), item.getTitle(), item.getDescription(), item.getPrice()));
            }
        }
        mBillingListener.onInAppInformationRetrieved(informationList);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        if (mBillingListener == null) {
            return;
        }
        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                if (receipt == null) {
                    mBillingListener.onPurchaseError();
                } else {
                    mBillingListener.onSuccessfulPurchase(receipt.getSku(), purchaseResponse.getRequestId(), receipt.getPurchaseToken());
                }
                break;
            case ALREADY_ENTITLED:
                mBillingListener.onItemAlreadyPurchased();
                break;
            case INVALID_SKU:
                mBillingListener.onInvalidInAppPurchaseId();
                break;
            case FAILED:
            default:
                mBillingListener.onPurchaseError();
                break;
        }
    }
}
