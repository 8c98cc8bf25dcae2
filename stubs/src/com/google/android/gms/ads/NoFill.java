// Stand-in for AdMob (com.google.android.gms.ads, not served): the stand-in has no ad server, so
// every load is answered with ERROR_CODE_NO_FILL on the main thread.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class NoFill {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {}

    static void report(final AdListener listener) {
        if (listener == null) return;
        MAIN.post(new Runnable() {
            @Override public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
