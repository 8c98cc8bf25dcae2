// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served by any registry): log levels.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT, SUPRESS
}
