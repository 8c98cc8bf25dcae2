package com.garsavex.helpers;

import android.os.SystemClock;

/**
 * Logs the steps of a long job with the time each took: message() starts a step, progress() ends
 * it with the time since the last mark, total() with the time since the logger was created.
 */
public class TimedLogger {

    private final String mTag;
    private final long mStart;
    private long mLast;

    public TimedLogger(String tag) {
        mTag = tag;
        mStart = SystemClock.elapsedRealtime();
        mLast = mStart;
    }

    public TimedLogger(Class<?> clazz) {
        this(clazz.getSimpleName());
    }

    public TimedLogger message(String message) {
        TwLog.i(mTag, message);
        return this;
    }

    public TimedLogger message(String message, Throwable throwable) {
        TwLog.e(mTag, message, throwable);
        return this;
    }

    public TimedLogger progress(String message) {
        final long now = SystemClock.elapsedRealtime();
        TwLog.i(mTag, message + " (" + (now - mLast) + " ms)");
        mLast = now;
        return this;
    }

    public TimedLogger total(String message) {
        final long now = SystemClock.elapsedRealtime();
        TwLog.i(mTag, message + " (total " + (now - mStart) + " ms)");
        mLast = now;
        return this;
    }
}
