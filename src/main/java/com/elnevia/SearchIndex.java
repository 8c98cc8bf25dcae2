/*
 * Converts between grid cells and running offsets using arrays packed by
 * WordIndexLoader.buildIndex and handed over through the setters, which must all run before any
 * lookup. offsetOf finds a cell's packed key in sortedKeys and adds the totals of the blocks that
 * come before its block in a language's block order. locate walks that same order in reverse to
 * turn an offset back into a GridPosition.
 */
package com.elnevia;

import java.util.HashMap;
import java.util.Map;

public final class SearchIndex {
    Map<String, short[]> rowsByLanguage = new HashMap();
    private long[][] blockEntries;
    private long[] rowTotals;
    private long[] sortedKeys;

    private static long rowWeight(int row) {
        return (long) Math.max(1d, Math.floor(Math.cos(((row + 0.5d) / 24d - 90d) / 180d * Math.PI) * 1546d));
    }

    public final long offsetOf(short[] rows, int column, int row) {
        // The probe key is packed like buildIndex's sorted keys and carries the requested row and
        // column; the column, block number and entry index of the found key are unpacked below.
        int index = BinarySearch.search(sortedKeys, ((long) row << 42) + ((long) column << 28) + (700L << 18));
        long entry = sortedKeys[index];
        int foundColumn = (int) ((entry & 0x3fff0000000L) >> 28);
        int foundBlockNum = (int) ((entry & 0xffc0000) >> 18);
        long result = CellRef.of(blockEntries[foundBlockNum][(int) (entry & 0x3ffff)]).getBase();
        long blockOffset = 0;
        // Sums the totals of the blocks listed before the found block; if the block is missing
        // from rows, every listed total is counted.
        for (short currBlock : rows) {
            if (foundBlockNum == currBlock) {
                break;
            }
            blockOffset += rowTotals[currBlock];
        }
        return result + blockOffset * 1546 + (column - foundColumn) * rowWeight(row) * 1546;
    }

    public final Lookup forLanguage(String languageCode) {
        return new LanguageLookup(this, languageCode);
    }

    public final GridPosition locate(short[] rows, long offset) {
        GridPosition cell;
        if (offset > 56764364751359L) {
            return null;
        }

        long currentOffset = offset;
        short foundBlockNum = 0;

        for (short currentBlockNum : rows) {
            foundBlockNum = currentBlockNum;
            // Stops at the first block whose scaled total exceeds what remains of the offset.
            if (rowTotals[currentBlockNum] * 1546 > currentOffset) {
                break;
            } else {
                currentOffset -= rowTotals[currentBlockNum] * 1546;
            }
        }

        final long query = offset - currentOffset;
        int index = BinarySearch.search(blockEntries[foundBlockNum], ((currentOffset / 1546) << 27) + (8639L << 13) + 4319);
        final CellRef cellRef = CellRef.of(blockEntries[foundBlockNum][index]);
        currentOffset -= cellRef.getBase();
        final long rowWeight = rowWeight(cellRef.getColumn()) * 1546;
        // Counts whole steps of the scaled weight past the entry's base. For example, with a base
        // of 0, a weight of 10 and 40000 remaining, each step is 15460, so two steps fit, giving
        // 30920.
        final int metresRemaining = (int) (currentOffset / rowWeight);
        currentOffset = rowWeight * metresRemaining + cellRef.getBase();
        cell = new GridPosition(cellRef.getRow() + metresRemaining, cellRef.getColumn(), query + currentOffset);
        return cell;
    }

    public final void putLanguage(String code, short[] rows) {
        rowsByLanguage.put(code, rows);
    }

    public final void setRowTotals(long[] nextRowTotals) {
        rowTotals = nextRowTotals;
    }

    public final void setBlockEntries(long[][] entries) {
        blockEntries = entries;
    }

    public final void setSortedKeys(long[] nextSortedKeys) {
        sortedKeys = nextSortedKeys;
    }
}
