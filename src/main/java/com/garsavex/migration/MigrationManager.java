package com.garsavex.migration;

import android.content.Context;

import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;

/**
 * Keeps track of the app version across starts so that data kept by an older version can be
 * recognised: each start moves the recorded version of the previous start to "last start version".
 */
public final class MigrationManager {

    private static MigrationManager sInstance;

    private boolean mInitialized;

    private MigrationManager() {
    }

    public static synchronized MigrationManager getInstance() {
        if (sInstance == null) {
            sInstance = new MigrationManager();
        }
        return sInstance;
    }

    /** Records this start's version; runs once per process. */
    public synchronized void initialize(Context context) {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        UserSharedPreferences preferences = UserSharedPreferences.get();
        preferences.updateLastStartAppVersion();
        TwLog.i(getClass(), "App version of the previous start: " + preferences.getLastStartAppVersion());
    }
}
