// Stand-in for AdMob (com.google.android.gms.ads, not served): the request parameters of an ad
// load. Stand-in ad views never fill, whatever the request holds.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> mKeywords;
    private final Set<String> mTestDevices;

    private AdRequest(Builder b) {
        mKeywords = Collections.unmodifiableSet(b.keywords);
        mTestDevices = Collections.unmodifiableSet(b.testDevices);
    }

    public Set<String> getKeywords() { return mKeywords; }
    public boolean isTestDevice(String deviceId) { return mTestDevices.contains(deviceId); }

    public static final class Builder {
        private final Set<String> keywords = new LinkedHashSet<>();
        private final Set<String> testDevices = new LinkedHashSet<>();

        public Builder addKeyword(String keyword) { keywords.add(keyword); return this; }
        public Builder addTestDevice(String deviceId) { testDevices.add(deviceId); return this; }
        public AdRequest build() { return new AdRequest(this); }
    }
}
