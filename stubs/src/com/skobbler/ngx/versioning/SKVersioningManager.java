// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.versioning;

import com.skobbler.ngx.SKMaps;

import java.io.File;

/**
 * The version of the installed maps: the one last set, else the highest numeric folder under
 * &lt;maps&gt;/v1, else 0.
 */
public class SKVersioningManager {
    private static final SKVersioningManager INSTANCE = new SKVersioningManager();
    private int localMapVersion = -1;

    public static SKVersioningManager getInstance() {
        return INSTANCE;
    }

    public synchronized int getLocalMapVersion() {
        if (localMapVersion >= 0) {
            return localMapVersion;
        }
        int highest = 0;
        File mapsDirectory = SKMaps.getInstance().getMapsDirectory();
        String[] names = mapsDirectory != null ? new File(mapsDirectory, "v1").list() : null;
        if (names != null) {
            for (String name : names) {
                try {
                    highest = Math.max(highest, Integer.parseInt(name));
                } catch (NumberFormatException ignored) {
                    // not a version folder
                }
            }
        }
        return highest;
    }

    public synchronized boolean updateMapsVersion(int version) {
        File mapsDirectory = SKMaps.getInstance().getMapsDirectory();
        if (mapsDirectory != null) {
            File versionDirectory = new File(mapsDirectory, "v1" + File.separator + version);
            if (!versionDirectory.exists() && !versionDirectory.mkdirs()) {
                return false;
            }
        }
        localMapVersion = version;
        return true;
    }
}
