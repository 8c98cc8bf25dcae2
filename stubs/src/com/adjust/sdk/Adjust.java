// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served by any registry).
// Keeps the configuration, the enabled switch and the session state locally; tracked events are
// kept in memory while enabled and sent nowhere.
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Adjust {
    private static AdjustConfig sConfig;
    private static boolean sEnabled = true;
    private static boolean sResumed;
    private static final List<AdjustEvent> sTrackedEvents = new ArrayList<>();

    private Adjust() {}

    public static synchronized void onCreate(AdjustConfig config) {
        sConfig = config;
    }

    public static synchronized void setEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /** Events are only recorded when the SDK was created, is enabled and the event is valid. */
    public static synchronized void trackEvent(AdjustEvent event) {
        if (sConfig == null || !sEnabled || event == null || !event.isValid()) {
            return;
        }
        sTrackedEvents.add(event);
    }

    public static synchronized void onResume() {
        sResumed = true;
    }

    public static synchronized void onPause() {
        sResumed = false;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sTrackedEvents));
    }
}
