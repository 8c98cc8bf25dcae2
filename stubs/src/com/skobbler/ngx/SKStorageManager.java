// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx;

import java.io.File;

/** Registers storage paths for map packages; the ids are indices and stay stable per path. */
public class SKStorageManager {

    public int addStoragePath(String path) {
        SKMaps maps = SKMaps.getInstance();
        synchronized (maps) {
            String absolute = new File(path).getAbsolutePath();
            int index = maps.storagePaths.indexOf(absolute);
            if (index >= 0) {
                return index;
            }
            maps.storagePaths.add(absolute);
            return maps.storagePaths.size() - 1;
        }
    }

    public boolean changeStoragePath(int id) {
        SKMaps maps = SKMaps.getInstance();
        synchronized (maps) {
            if (id < 0 || id >= maps.storagePaths.size()) {
                return false;
            }
            File dir = new File(maps.storagePaths.get(id));
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            maps.setCurrentMapsPath(dir.getAbsolutePath());
            return true;
        }
    }
}
