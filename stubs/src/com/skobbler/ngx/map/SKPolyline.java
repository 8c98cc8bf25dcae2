// Stand-in for the Skobbler map SDK (com.skobbler.ngx, not served); no map renderer or engine is rebuilt.
package com.skobbler.ngx.map;

import com.skobbler.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.List;

/** A line through nodes; colours are RGBA floats in 0..1. */
public class SKPolyline {
    private List<SKCoordinate> nodes = new ArrayList<>();
    private float[] color = {0, 0, 0, 1};
    private float[] outlineColor = {0, 0, 0, 1};
    private int lineSize = 1;
    private int identifier;

    public void setNodes(List<SKCoordinate> nodes) { this.nodes = nodes != null ? nodes : new ArrayList<SKCoordinate>(); }

    public List<SKCoordinate> getNodes() { return nodes; }

    public void setColor(float[] rgba) { color = rgba; }

    public float[] getColor() { return color; }

    public void setOutlineColor(float[] rgba) { outlineColor = rgba; }

    public void setLineSize(int lineSize) { this.lineSize = lineSize; }

    public int getLineSize() { return lineSize; }

    public void setIdentifier(int identifier) { this.identifier = identifier; }

    public int getIdentifier() { return identifier; }
}
