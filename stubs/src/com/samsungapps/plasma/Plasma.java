// Stand-in for Samsung Plasma in-app purchase (com.samsungapps.plasma, not served). There is no
// Samsung store here: every purchase request finishes with STATUS_CODE_PAYMENT_FAILED on the main
// thread, so nothing is ever bought (the app stays unpaid).
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Plasma {
    public static final int STATUS_CODE_SUCCESS = 0;
    public static final int STATUS_CODE_CANCEL = 1;
    public static final int STATUS_CODE_PAYMENT_FAILED = 100;

    private final String mItemGroupId;
    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private PlasmaListener mListener;

    public Plasma(String itemGroupId, Activity activity) {
        mItemGroupId = itemGroupId;
        mActivity = activity;
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    public boolean requestPurchaseItem(final int transactionId, final String itemId) {
        final PlasmaListener listener = mListener;
        if (listener == null) return false;
        mHandler.post(new Runnable() {
            @Override public void run() {
                listener.onPurchaseItemFinished(transactionId, STATUS_CODE_PAYMENT_FAILED, null);
            }
        });
        return true;
    }
}
