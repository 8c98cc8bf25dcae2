// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served by any registry): one
// event with its token, callback parameters and revenue.
package com.adjust.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String mEventToken;
    private final Map<String, String> mCallbackParameters = new LinkedHashMap<>();
    private Double mRevenue;
    private String mCurrency;

    public AdjustEvent(String eventToken) {
        mEventToken = eventToken;
    }

    public void addCallbackParameter(String key, String value) {
        if (key == null || value == null) return;
        mCallbackParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        mRevenue = revenue;
        mCurrency = currency;
    }

    /** An event without a token is rejected, as the SDK does. */
    public boolean isValid() {
        return mEventToken != null && !mEventToken.isEmpty();
    }

    public String getEventToken() { return mEventToken; }
    public Map<String, String> getCallbackParameters() { return mCallbackParameters; }
    public Double getRevenue() { return mRevenue; }
    public String getCurrency() { return mCurrency; }
}
