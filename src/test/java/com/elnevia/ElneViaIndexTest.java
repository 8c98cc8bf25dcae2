package com.elnevia;

import com.elnevia.apiinstance.AssetProvider;
import com.elnevia.common.LatLng;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ElneViaIndexTest {

    /**
     * Two blocks built through WordIndexLoader: block 0 holds 30 cells east from column 4630 in
     * rows 3420 and 3421 (around 52.5N 13E), block 1 five cells from column 100 in row 2160.
     * "en" keeps the master order, "de" puts block 1 first.
     */
    private static SearchIndex newIndex() {
        WordIndexLoader loader = new WordIndexLoader();
        loader.setBlocks(Arrays.asList(
                new IndexBlock((short) 3420, new short[]{4630, 4630}, new short[]{3420, 3421}, new short[]{30, 30}),
                new IndexBlock((short) 2160, new short[]{100}, new short[]{2160}, new short[]{5})));
        SearchIndex index = loader.buildIndex(loader.getBlocks());
        index.putLanguage("en", new short[]{0, 1});
        index.putLanguage("de", new short[]{1, 0});
        return index;
    }

    private static long rowWeight(int row) {
        return (long) Math.floor(Math.cos(Math.toRadians((row + 0.5) / 24 - 90)) * 1546);
    }

    @Test
    public void coordinatesRoundTripThroughIndexTriple() {
        SearchIndex index = newIndex();
        GeoCodec codec = new GeoCodec();
        double[][] points = {{52.52, 13.405}, {52.58, 12.95}, {0.02, -175.7}};
        for (String language : new String[]{"en", "de"}) {
            Lookup lookup = index.forLanguage(language);
            for (double[] p : points) {
                Triple t = codec.toIndexTriple(lookup, p[0], p[1]);
                LatLng back = codec.toLatLng(lookup, t.getX(), t.getY(), t.getZ());
                assertEquals(language, p[0], back.getLat(), 3e-5);
                assertEquals(language, p[1], back.getLng(), 3e-5);
            }
        }
        // The block order of the language changes the address of the same place.
        Triple en = codec.toIndexTriple(index.forLanguage("en"), 52.52, 13.405);
        Triple de = codec.toIndexTriple(index.forLanguage("de"), 52.52, 13.405);
        assertTrue(en.getX() != de.getX() || en.getY() != de.getY() || en.getZ() != de.getZ());
    }

    @Test
    public void searchIndexMapsCellsToOffsetsAndBack() {
        SearchIndex index = newIndex();
        Lookup en = index.forLanguage("en");
        Lookup de = index.forLanguage("de");
        long cell = rowWeight(3420) * 1546;

        assertEquals(0, en.offset(4630, 3420));
        assertEquals(cell, en.offset(4631, 3420));
        assertEquals(30 * cell, en.offset(4630, 3421));
        assertEquals(30 * cell + 30 * rowWeight(3421) * 1546 + 2 * rowWeight(2160) * 1546, en.offset(102, 2160));
        // "de" puts block 1 (five cells of row 2160) first.
        assertEquals(0, de.offset(100, 2160));
        assertEquals(5 * rowWeight(2160) * 1546 + cell, de.offset(4631, 3420));

        GridPosition found = en.find(en.offset(4631, 3421) + 1234);
        assertEquals(4631, found.getRow());
        assertEquals(3421, found.getColumn());
        assertEquals(en.offset(4631, 3421), found.getOffset());
        found = de.find(de.offset(104, 2160) + rowWeight(2160) * 1546 - 1);
        assertEquals(104, found.getRow());
        assertEquals(2160, found.getColumn());
    }

    @Test
    public void coordinatesOutOfRangeAndPoleAndDateLine() {
        GeoCodec codec = new GeoCodec();
        Lookup lookup = newIndex().forLanguage("en");
        double[][] invalid = {{90.0001, 0}, {-90.0001, 0}, {0, 180.0001}, {0, -180.0001}};
        for (double[] p : invalid) {
            try {
                codec.toIndexTriple(lookup, p[0], p[1]);
                fail("accepted " + p[0] + "," + p[1]);
            } catch (InvalidCoordinatesException expected) {
            }
        }
        // Both poles and both date lines share one square.
        assertEquals(codec.squareAt(-90, -180).getLatLng(), codec.squareAt(90, 180).getLatLng());
    }

    @Test
    public void binarySearchFloorAndLanguageList() throws IOException {
        long[] keys = {10, 20, 20, 30};
        assertEquals(0, BinarySearch.search(keys, 5));
        assertEquals(0, BinarySearch.search(keys, 10));
        assertEquals(2, BinarySearch.search(keys, 20));
        assertEquals(2, BinarySearch.search(keys, 29));
        assertEquals(3, BinarySearch.search(keys, Long.MAX_VALUE));

        AssetProvider assets = new AssetProvider() {
            @Override
            public InputStream open(String path) {
                return new ByteArrayInputStream(new byte[64]);
            }

            @Override
            public String[] list(String dir) {
                return new String[]{"master.w3w", "de.blocks", "fr.blocks"};
            }
        };
        assertEquals(Arrays.asList("en", "de", "fr"), BinarySearch.listLanguages(assets));
        // No index key is shipped: loading reports an IOException instead of reading the assets.
        try {
            WordIndexLoader.load(assets);
            fail("loaded without a key");
        } catch (IOException expected) {
            assertTrue(expected.getCause() instanceof InvalidKeyException);
        }
    }
}
