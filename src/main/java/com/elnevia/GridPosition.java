package com.elnevia;

/**
 * A grid cell found by offset: "row" is the longitude column, "column" the latitude row, and
 * offset the overall offset at which the cell starts.
 */
public final class GridPosition {
    private final int row;
    private final int column;
    private final long offset;

    public GridPosition(int row, int column, long offset) {
        this.row = row;
        this.column = column;
        this.offset = offset;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public long getOffset() {
        return offset;
    }
}
