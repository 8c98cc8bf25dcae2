// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

/** A box given by its north-west (top left) and south-east (bottom right) corners. */
public class SKBoundingBox {
    private final SKCoordinate topLeft;
    private final SKCoordinate bottomRight;

    public SKBoundingBox(SKCoordinate topLeft, SKCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public SKCoordinate getTopLeft() { return topLeft; }

    public SKCoordinate getBottomRight() { return bottomRight; }

    @Override
    public String toString() {
        return "SKBoundingBox[" + topLeft + " - " + bottomRight + "]";
    }
}
