package com.garsavex.helpers;

import android.content.Context;

import com.garsavex.activities.privacy.PrivacyConsentType;
import com.garsavex.activities.privacy.PrivacyManager;

/**
 * Reports handled exceptions. Reports are collected only while the user's consent to crash
 * reporting is granted; initialize() reads the consent again (PrivacyManager calls it after a
 * consent change). The reports go to the log.
 */
public final class CrashLogger {

    private static final CrashLogger INSTANCE = new CrashLogger();

    private volatile boolean mEnabled;
    private volatile int mLoggedCount;

    private CrashLogger() {
    }

    public static CrashLogger getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        boolean enabled;
        try {
            enabled = PrivacyManager.INSTANCE.isConsentGranted(PrivacyConsentType.FIREBASE_CRASHLYTICS);
        } catch (RuntimeException e) {
            enabled = false;
        }
        mEnabled = enabled;
        TwLog.i(getClass(), "Crash reporting " + (enabled ? "enabled" : "disabled"));
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** How many exceptions were reported since start. */
    public int getLoggedCount() {
        return mLoggedCount;
    }

    public void logException(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        if (!mEnabled) {
            TwLog.w(getClass(), "Not reporting (no consent): " + throwable);
            return;
        }
        mLoggedCount++;
        TwLog.e(getClass(), "Reported exception", throwable);
    }
}
