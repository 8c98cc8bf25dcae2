package com.garsavex.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * An A/B test source backed by a plain map: every test gets the variant the map holds for it,
 * which is its default unless set otherwise with {@link #setVariant(String, String)}.
 */
public class MapAbTestSource implements AbTestSource {

    private final Map<String, String> mVariants = new HashMap<>();
    private boolean mEnabled;

    public MapAbTestSource() {
    }

    @Override
    public boolean getEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public synchronized void initialize(Map<String, String> defaultVariants) {
        for (Map.Entry<String, String> entry : defaultVariants.entrySet()) {
            if (!mVariants.containsKey(entry.getKey())) {
                mVariants.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized void setVariant(String testName, String variant) {
        mVariants.put(testName, variant);
    }

    @Override
    public synchronized String getVariant(String testName) {
        return mVariants.get(testName);
    }
}
