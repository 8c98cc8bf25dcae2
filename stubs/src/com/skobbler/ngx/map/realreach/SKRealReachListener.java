// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map.realreach;

import com.skobbler.ngx.map.SKBoundingBox;

public interface SKRealReachListener {
    void onRealReachCalculationCompleted(SKBoundingBox boundingBox);
}
