// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import android.content.Context;
import android.view.View;

import com.skobbler.ngx.SKMaps;

/** The scale bar of a map view; it keeps its settings and draws nothing. */
public class SKMapScaleView extends View {
    private SKMaps.SKDistanceUnitType distanceUnit = SKMaps.SKDistanceUnitType.DISTANCE_UNIT_KILOMETER_METERS;
    private int darkerColor;
    private int lighterColor;
    private int textColor;
    private boolean fadeOutEnabled;

    public SKMapScaleView(Context context) {
        super(context);
    }

    public void setDistanceUnit(SKMaps.SKDistanceUnitType unit) { distanceUnit = unit; }

    public void setDarkerColor(int color) { darkerColor = color; }

    public void setLighterColor(int color) { lighterColor = color; }

    public void setTextColor(int color) { textColor = color; }

    public void setFadeOutEnabled(boolean enabled) { fadeOutEnabled = enabled; }
}
