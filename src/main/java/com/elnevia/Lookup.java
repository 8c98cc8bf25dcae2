package com.elnevia;

/**
 * Maps grid cells to overall offsets and back, in the block order of one language.
 */
public interface Lookup {
    /**
     * @return Overall offset at which the cell of this longitude column and latitude row starts.
     */
    long offset(int column, int row);

    /**
     * @return The cell that holds this overall offset, or null if none does.
     */
    GridPosition find(long index);
}
