package com.elnevia;

/**
 * One block of the master index: runs of cells, each starting at columns[i] in latitude row
 * rows[i] and going counts[i] cells east.
 */
public final class IndexBlock {
    final short row;
    final short[] columns;
    final short[] rows;
    final short[] counts;

    public IndexBlock(short row, short[] columns, short[] rows, short[] counts) {
        this.row = row;
        this.columns = columns;
        this.rows = rows;
        this.counts = counts;
    }
}
