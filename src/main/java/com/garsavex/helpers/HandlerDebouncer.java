package com.garsavex.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Runs only the last of several actions given within the delay, once the delay has passed without
 * a new one, on the main thread.
 */
public class HandlerDebouncer {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mDelayMillis;
    private Runnable mPending;

    public HandlerDebouncer(long delay, TimeUnit unit) {
        mDelayMillis = unit.toMillis(delay);
    }

    public synchronized void debounce(Runnable action) {
        debounce(mDelayMillis, TimeUnit.MILLISECONDS, action);
    }

    /** Like {@link #debounce(Runnable)}, but waits the given delay instead of this debouncer's own. */
    public synchronized void debounce(long delay, TimeUnit unit, Runnable action) {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
        }
        mPending = action;
        mHandler.postDelayed(action, unit.toMillis(delay));
    }

    /** Drops the pending action, if any. */
    public synchronized void removeCallbacks() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
    }
}
