// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.util;

public class SKLogging {
    private static volatile boolean enabled;

    public static void enableLogs(boolean enable) {
        enabled = enable;
    }
}
