// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.positioner;

import com.skobbler.ngx.SKCoordinate;

/** Keeps the last reported position, which map views show as the current position. */
public class SKPositionerManager {
    private static final SKPositionerManager INSTANCE = new SKPositionerManager();
    private volatile SKPosition position;

    public static SKPositionerManager getInstance() {
        return INSTANCE;
    }

    public void reportNewGPSPosition(SKPosition position) {
        this.position = position;
    }

    public SKCoordinate getCurrentCoordinate() {
        SKPosition current = position;
        return current != null ? current.getCoordinate() : null;
    }
}
