// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map.realreach;

import com.skobbler.ngx.SKCoordinate;

/** The area reachable from a location within a range. */
public class SKRealReachSettings {
    public enum SKRealReachMeasurementUnit { METER }

    public enum SKRealReachVehicleType { PEDESTRIAN }

    private SKCoordinate location;
    private SKRealReachMeasurementUnit measurementUnit = SKRealReachMeasurementUnit.METER;
    private float range;
    private SKRealReachVehicleType transportMode = SKRealReachVehicleType.PEDESTRIAN;

    public void setLocation(SKCoordinate location) { this.location = location; }

    public SKCoordinate getLocation() { return location; }

    public void setMeasurementUnit(SKRealReachMeasurementUnit unit) { measurementUnit = unit; }

    public void setRange(float range) { this.range = range; }

    /** In metres. */
    public float getRange() { return range; }

    public void setTransportMode(SKRealReachVehicleType mode) { transportMode = mode; }
}
