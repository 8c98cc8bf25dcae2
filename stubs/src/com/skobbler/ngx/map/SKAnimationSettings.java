// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

public class SKAnimationSettings {
    public static final int ANIMATION_NONE = 0;
    public static final int ANIMATION_PIN_DROP = 2;
}
