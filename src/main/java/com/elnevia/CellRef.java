package com.elnevia;

/**
 * One packed block entry as WordIndexLoader.buildIndex writes it: metres before the entry from
 * bit 27 up, the longitude column in bits 13-26 and the latitude row in bits 0-12. As in
 * GridPosition, "row" names the longitude column and "column" the latitude row.
 */
final class CellRef {
    private final long packed;

    private CellRef(long packed) {
        this.packed = packed;
    }

    static CellRef of(long packed) {
        return new CellRef(packed);
    }

    /**
     * @return Offset of the entry's first cell within its block.
     */
    long getBase() {
        return (packed >>> 27) * 1546;
    }

    /**
     * @return Longitude column of the entry's first cell.
     */
    int getRow() {
        return (int) ((packed >> 13) & 0x3fff);
    }

    /**
     * @return Latitude row of the entry.
     */
    int getColumn() {
        return (int) (packed & 0x1fff);
    }
}
