package com.elnevia;

import com.elnevia.common.LatLng;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Converts between coordinates, grid squares and index triples. Rows are 1/24 degree of latitude
 * (4320 rows) and columns 1/24 degree of longitude (8640 columns).
 */
public final class GeoCodec {
    /**
     * Multiplier for each of the 16 ranges, used when converting coordinates to a triple.
     */
    private static long[] primeBaseA = {
            9401181441L, 87526181441L, 118776181441L, 525026181441L, 337526181441L, 1400026181441L,
            1790651181441L, 2618776181441L, 2275026181441L, 228151181441L, 1228151181441L,
            2673590513073L, 2275026181441L, 7962526181441L, 1587526181441L, 11025026181441L
    };
    /**
     * Multiplier for the upper bits of the range offset, used when converting a triple back to a position.
     */
    private static long[] primeBaseB = {
            13966662656L, 29591662656L, 13966662656L, 529591662656L, 545216662656L, 1013966662656L,
            810841662656L, 2232716662656L, 3310841662656L, 2263966662656L, 1467091662656L, 1918707887552L,
            4513966662656L, 5951466662656L, 8810841662656L, 4404591662656L
    };
    /**
     * Multiplier for the middle 16 bits of the range offset, used when converting a triple back to a position.
     */
    private static long[] primeBaseC = {
            7419799296L, 85544799296L, 132419799296L, 444919799296L, 804294799296L, 960544799296L,
            1179294799296L, 1569919799296L, 960544799296L, 4085544799296L, 1913669799296L, 3625302266432L,
            2710544799296L, 8241794799296L, 3304294799296L, 8835544799296L
    };
    /**
     * Multiplier for the lowest 16 bits of the range offset, used when converting a triple back to a position.
     */
    private static long[] primeBaseD = {
            12459868161L, 12459868161L, 184334868161L, 418709868161L, 840584868161L, 668709868161L,
            59334868161L, 59334868161L, 778084868161L, 1934334868161L, 3934334868161L, 1560207133137L,
            1434334868161L, 1949959868161L, 403084868161L, 7778084868161L
    };
    /**
     * Start of each of the 16 ranges, followed by the end markers.
     */
    private static long[] rangeStarts = {
            0, 15625000000L, 125000000000L, 421875000000L, 1000000000000L, 1953125000000L,
            3375000000000L, 5359375000000L, 8000000000000L, 11390625000000L, 15625000000000L,
            20796875000000L, 27000000000000L, 34328125000000L, 42875000000000L, 52734375000000L,
            64000000000000L, Long.MAX_VALUE
    };
    /**
     * Modulus for each of the 16 ranges.
     */
    private static long[] rangeModuli = {
            15625000000L, 109375000000L, 296875000000L, 578125000000L, 953125000000L, 1421875000000L,
            1984375000000L, 2640625000000L, 3390625000000L, 4234375000000L, 5171875000000L,
            6203125000000L, 7328125000000L, 8546875000000L, 9859375000000L, 11265625000000L
    };
    /**
     * Width in metres of each of the 4320 rows.
     */
    private int[] rowWeights;

    public GeoCodec() {
        rowWeights = new int[4320];

        for (int i = 0; i < rowWeights.length; i++) {
            // Must match the weight formula in SearchIndex and WordIndexLoader.
            rowWeights[i] = (int) Math.max(1, Math.floor(Math.cos(((i + 0.5d) / 24d - 90d) / 180d * Math.PI) * 1546));
        }
    }

    /**
     * Rounds a value to six decimal places, halves away from zero.
     *
     * @param value Value to round.
     * @return Value rounded to the nearest microth.
     */
    public static double roundToMicro(double value) {
        // The cast truncates toward zero, so adding 0.5 for non-negative values and subtracting it
        // for negative ones rounds halves away from zero.
        return ((long) (value >= 0 ? (value * 1000000d + 0.5d) : (value * 1000000d - 0.5d))) / 1000000d;
    }

    /**
     * Finds which of the ranges contains this combination of row, column and metre offset.
     *
     * @param index Overall index.
     * @return Range number as an index into rangeStarts or into rangeModuli.
     */
    private static int findRange(long index) {
        // The Long.MAX_VALUE end marker stops the loop. A value equal to a range start falls in
        // that range, and a negative value gives range 0.
        for (int i = 0; ; i++) {
            if (rangeStarts[i + 1] > index) {
                return i;
            }
        }
    }

    /**
     * Finds the fractional part of a double, rounded to ten decimal places.
     *
     * @param arg Value to take the fractional part of.
     * @return arg positioned behind the decimal point.
     */
    private static double fractionalPart(double arg) {
        // Rounding to ten places drops binary noise below 1e-10 before the fraction is scaled to
        // metres.
        return new BigDecimal(arg - (long) arg).setScale(10, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Calculates the square that contains the given coordinates.
     *
     * @param lat Latitude.
     * @param lng Longitude.
     * @return The Square describing the location.
     * @throws InvalidCoordinatesException if the specified coordinates are out of range.
     */
    public final Square squareAt(double lat, double lng) {
        if ((lat < -90) || (lat > 90) || (lng > 180) || (lng < -180)) {
            throw new InvalidCoordinatesException("Invalid coordinates: " + lat + "," + lng);
        }
        lat = roundToMicro(lat);
        lng = roundToMicro(lng);

        // Ignore differences between north and south poles.
        if (lat == 90) {
            lat = -90;
        }
        // Ignore differences between date lines.
        if (lng == 180) {
            lng = -180;
        }

        int column = (int) Math.floor(24 * (180 + lng));
        // After the pole and date-line mapping, row is 0..4319 and column 0..8639; lng -180 gives
        // column 0 and lat 89.99999 gives row 4319.
        int row = (int) Math.floor(24 * (90 + lat));
        int columnWidth = (int) Math.max(1,
                Math.floor(Math.cos(((row + 0.5d) / 24d - 90d) / 180d * Math.PI) * 1546));
        // Metres east
        int xOffset = (int) Math.floor(columnWidth * fractionalPart(24 * (180 + lng)));
        // Metres from south
        int yOffset = (int) Math.floor(1546 * fractionalPart(24 * (90 + lat)));
        return new Square(column, row, xOffset, yOffset, rowWeights[row]);
    }

    /**
     * Calculates the Square from the 3d index.
     *
     * @param ix 3d index first component.
     * @param iy 3d index second component.
     * @param iz 3d index third component.
     * @return Square, or null if no position is found.
     */
    public final Square fromIndex(final Lookup codeMap, int ix, int iy, int iz) {
        // Position of the triple in the ordering that toIndexTriple decomposes.
        long max = Math.max(Math.max(ix, iy), iz);
        long maxSquared = max * max;
        long maxCubed = maxSquared * max;
        long pos;
        // Ties go to ix, then iy, the precedence toIndexTriple uses. With max 1: (1,0,0) gives 1,
        // (0,1,0) gives 5 and (0,0,1) gives 7.
        if (max == ix) {
            pos = maxCubed + (max + 1) * iy + iz;
        } else if (max != iy) {
            pos = maxCubed + maxSquared * 2 + 3 * max + 1 + max * ix + iy;
        } else {
            pos = maxCubed + maxSquared + 2 * max + 1 + (max + 1) * ix + iz;
        }

        final int whichRange = findRange(pos);
        // A position beyond rangeStarts[16] falls in the end-marker range 16 and gives null.
        if (whichRange >= 0 && whichRange <= 15) {
            // Splitting the offset into 32/16/16-bit parts keeps each product and their sum within
            // a long. Offsets stay below about 2^44, so the largest product is under 2^60.
            long rangeOffset = pos - rangeStarts[whichRange];
            // Multiplies the offset in 32/16/16-bit parts.
            long lookupIndex = ((rangeOffset >> 32) * primeBaseB[whichRange]
                    + (rangeOffset >> 16 & 0xffffL) * primeBaseC[whichRange]
                    + (rangeOffset & 0xffffL) * primeBaseD[whichRange]) % rangeModuli[whichRange]
                    + rangeStarts[whichRange];
            GridPosition cell = codeMap.find(lookupIndex);
            if (cell == null) {
                return null;
            }

            long metresEast = lookupIndex - cell.getOffset();
            int row = cell.getRow();
            int column = cell.getColumn();
            // Inverse of the xOffset * 1546 + yOffset that toIndexTriple adds to the cell offset.
            int xOffset = (int) (metresEast / 1546);
            int yOffset = (int) (metresEast % 1546);
            return new Square(row, column, xOffset, yOffset, rowWeights[column]);
        }
        return null;
    }

    /**
     * Calculates the triple that corresponds to the given coordinates.
     *
     * @param lat Latitude.
     * @param lng Longitude.
     * @return The triple describing the location.
     * @throws InvalidCoordinatesException if the specified coordinates are out of range.
     */
    public final Triple toIndexTriple(Lookup map, double lat, double lng) {
        // squareAt throws InvalidCoordinatesException for out-of-range input before anything else
        // runs.
        squareAt(lat, lng); // Validate the coordinate input
        if ((lat < -90) || (lat > 90) || (lng > 180) || (lng < -180)) {
            throw new InvalidCoordinatesException("Invalid coordinates: " + lat + "," + lng);
        }
        lat = roundToMicro(lat);
        lng = roundToMicro(lng);

        // Ignore differences between north and south poles.
        if (lat == 90) {
            lat = -90;
        }
        // Ignore differences between date lines.
        if (lng == 180) {
            lng = -180;
        }

        int column = (int) Math.floor(24 * (180 + lng));
        int row = (int) Math.floor(24 * (90 + lat));
        int columnWidth = (int) Math.max(1,
                Math.floor(Math.cos(((row + 0.5d) / 24d - 90d) / 180d * Math.PI) * 1546));
        // Metres east
        int xOffset = (int) Math.floor(columnWidth * fractionalPart(24 * (180 + lng)));
        // Metres from south
        int yOffset = (int) Math.floor(1546 * fractionalPart(24 * (90 + lat)));

        // fromIndex recovers xOffset and yOffset from this sum with / 1546 and % 1546.
        long index = map.offset(column, row) + xOffset * 1546 + yOffset;

        final int whichRange = findRange(index);
        // BigInteger, because an offset near 10^13 times a multiplier near 10^13 overflows a long.
        long pos = BigInteger.valueOf((index - rangeStarts[whichRange]))
                .multiply(BigInteger.valueOf(primeBaseA[whichRange]))
                .mod(BigInteger.valueOf(rangeModuli[whichRange])).longValue();
        pos += rangeStarts[whichRange];

        // The +0.1 keeps an exact cube such as 27 from truncating to 2 when pow returns a value
        // just below 3.
        final int root = (int) Math.pow((pos + 0.1d), (1 / 3d));
        final long rootSquared = root * (long) root;
        final long rootCubed = rootSquared * root;
        final int ix;
        final int iy;
        final int iz;

        // Position root^3 begins the shell of triples whose largest component is root: (root+1)^2
        // with ix largest, then root(root+1) with iy largest, then root^2 with iz largest, 3root^2
        // + 3root + 1 in all.
        if (pos < rootCubed + rootSquared + root * 2L + 1) {
            // ix is the largest component
            long offset = pos - rootCubed;
            ix = root;
            iy = (int) (offset / (root + 1));
            iz = (int) (offset % (root + 1));
        } else if (pos < rootCubed + rootSquared * 2L + root * 3 + 1) {
            // iy is the largest component
            long offset = pos - (rootCubed + rootSquared + root * 2 + 1L);
            ix = (int) (offset / (root + 1));
            iy = root;
            iz = (int) (offset % (root + 1));
        } else if (pos < rootCubed + rootSquared * 3L + root * 3 + 1L) {
            // iz is the largest component
            long offset = pos - (rootCubed + rootSquared * 2L + root * 3 + 1L);
            ix = (int) (offset / root);
            iy = (int) (offset % root);
            iz = root;
        } else {
            // Reached only when pos is at or beyond (root+1)^3.
            ix = 0;
            iy = 0;
            iz = 0;
        }

        return new Triple(ix, iy, iz);
    }

    public final LatLng toLatLng(Lookup map, int ix, int iy, int iz) {
        final Square square = fromIndex(map, ix, iy, iz);
        // fromIndex returns null when the position lies outside the 16 ranges or the lookup finds
        // no cell.
        if (square == null) {
            return null;
        }
        return square.getLatLng();
    }
}
