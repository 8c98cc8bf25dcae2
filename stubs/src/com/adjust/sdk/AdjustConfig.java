// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served by any registry): the SDK
// configuration handed to Adjust.onCreate.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    private final Context mContext;
    private final String mAppToken;
    private final String mEnvironment;
    private LogLevel mLogLevel = LogLevel.INFO;

    public AdjustConfig(Context context, String appToken, String environment) {
        mContext = context;
        mAppToken = appToken;
        mEnvironment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        mLogLevel = logLevel;
    }

    public String getAppToken() { return mAppToken; }
    public String getEnvironment() { return mEnvironment; }
    public LogLevel getLogLevel() { return mLogLevel; }
    public Context getContext() { return mContext; }
}
