package com.elnevia;

import com.elnevia.common.LatLng;

/**
 * One square of a grid cell: the cell's longitude column and latitude row, the metres east and
 * north of the cell's south-west corner, and the width of the cell's row in metres.
 */
public final class Square {
    private final int column;
    private final int row;
    private final int xOffset;
    private final int yOffset;
    private final int rowWidth;

    public Square(int column, int row, int xOffset, int yOffset, int rowWidth) {
        this.column = column;
        this.row = row;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.rowWidth = rowWidth;
    }

    /**
     * @return Centre of the square, rounded to six decimal places.
     */
    public LatLng getLatLng() {
        return at(xOffset + 0.5d, yOffset + 0.5d);
    }

    /**
     * @return South-west corner of the square.
     */
    public LatLng getSouthWest() {
        return at(xOffset, yOffset);
    }

    /**
     * @return North-east corner of the square.
     */
    public LatLng getNorthEast() {
        return at(xOffset + 1d, yOffset + 1d);
    }

    private LatLng at(double x, double y) {
        // Inverse of GeoCodec.squareAt: rows and columns are 1/24 degree, split into 1546 metres
        // north and rowWidth metres east.
        double lat = (row + y / 1546d) / 24d - 90d;
        double lng = (column + x / rowWidth) / 24d - 180d;
        return new LatLng(GeoCodec.roundToMicro(lat), GeoCodec.roundToMicro(lng));
    }
}
