// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig, not served for
// android.support apps). There is no config backend: fetch() fails, nothing is ever fetched, so
// every value is the default the app gave with setDefaults().
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig sInstance;

    private final Map<String, String> mDefaults = new HashMap<>();
    private final Map<String, String> mActivated = new HashMap<>();
    private final Map<String, String> mFetched = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) sInstance = new FirebaseRemoteConfig();
        return sInstance;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        mDefaults.clear();
        if (defaults == null) return;
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            mDefaults.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    /** No backend is reachable: the returned task fails. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return Tasks.forException(new IOException("Remote Config backend not available"));
    }

    /** Moves fetched values into effect; returns false when nothing was fetched. */
    public synchronized boolean activateFetched() {
        if (mFetched.isEmpty()) return false;
        mActivated.putAll(mFetched);
        mFetched.clear();
        return true;
    }

    public synchronized String getString(String key) {
        if (mActivated.containsKey(key)) return mActivated.get(key);
        String value = mDefaults.get(key);
        return value != null ? value : DEFAULT_VALUE_FOR_STRING;
    }
}
