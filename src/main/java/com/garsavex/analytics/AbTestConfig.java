package com.garsavex.analytics;

import com.garsavex.helpers.TwLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The A/B tests the app knows, with the variant each user sees. Variants come from the
 * {@link AbTestSource} given to {@link #initialize(AbTestSource)}; while A/B testing is disabled
 * (no consent) or the source has no assignment, every test shows its default variant. The first
 * time a test is answered with an assigned variant, the assignment is reported to analytics.
 */
public final class AbTestConfig {

    /** Native ads instead of banner ads on the map and in place details: "A" banner, "B" native. */
    public static final String TEST_BANNER_VS_NATIVE_ADS = "bannerVsNativeAds2";

    public static final String DEFAULT_VARIANT = "A";

    private static final Map<String, String> DEFAULT_VARIANTS;

    static {
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put(TEST_BANNER_VS_NATIVE_ADS, DEFAULT_VARIANT);
        DEFAULT_VARIANTS = Collections.unmodifiableMap(defaults);
    }

    private static AbTestConfig sInstance;

    private AbTestSource mSource;
    private boolean mEnabled;
    private final Set<String> mReportedTests = new HashSet<>();

    private AbTestConfig() {
    }

    public static synchronized AbTestConfig get() {
        if (sInstance == null) {
            sInstance = new AbTestConfig();
        }
        return sInstance;
    }

    public synchronized void initialize(AbTestSource source) {
        mSource = source;
        mReportedTests.clear();
        if (source != null) {
            source.initialize(DEFAULT_VARIANTS);
            source.setEnabled(mEnabled);
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        mEnabled = enabled;
        if (mSource != null) {
            mSource.setEnabled(enabled);
        }
    }

    public synchronized boolean isEnabled() {
        return mEnabled;
    }

    /**
     * @return the variant of the test for this user; the default variant while disabled or when
     * the source has none, {@code null} for a test the app does not know.
     */
    public String getVariant(String testName) {
        final String defaultVariant = DEFAULT_VARIANTS.get(testName);
        String variant;
        synchronized (this) {
            if (!mEnabled || mSource == null) {
                return defaultVariant;
            }
            variant = mSource.getVariant(testName);
            if (variant == null || variant.isEmpty()) {
                return defaultVariant;
            }
            if (!mReportedTests.add(testName)) {
                return variant;
            }
        }
        TwLog.i(getClass(), "A/B test " + testName + " variant " + variant);
        AnalyticsManager.getInstance().logAbTestVariantAssigned(testName, variant);
        return variant;
    }

    /**
     * @return every known test with the variant this user sees; empty while A/B testing is
     * disabled.
     */
    public Map<String, String> getActiveTests() {
        if (!isEnabled()) {
            return Collections.emptyMap();
        }
        Map<String, String> tests = new HashMap<>();
        for (String testName : DEFAULT_VARIANTS.keySet()) {
            tests.put(testName, getVariant(testName));
        }
        return tests;
    }
}
