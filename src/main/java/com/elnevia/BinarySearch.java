package com.elnevia;

import com.elnevia.apiinstance.AssetProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Floor search over sorted packed keys, and the list of languages that have index data.
 */
public final class BinarySearch {
    private BinarySearch() {
    }

    /**
     * Finds the greatest element that is less than or equal to the key.
     *
     * @param sorted Keys in ascending order.
     * @param key    Key to look for.
     * @return Index of the last element that is <= key; 0 when the key lies below the first element.
     */
    public static int search(long[] sorted, long key) {
        int low = 0;
        int high = sorted.length - 1;
        int found = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (sorted[mid] <= key) {
                found = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return found;
    }

    /**
     * Lists the language codes that have index data: "en", whose block order is the master order,
     * then the code of every att/&lt;code&gt;.blocks file.
     */
    public static List<String> listLanguages(AssetProvider provider) throws IOException {
        List<String> languages = new ArrayList<>();
        languages.add("en");
        String[] names = provider.list("att");
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(".blocks")) {
                    String code = name.substring(0, name.length() - ".blocks".length());
                    if (!code.isEmpty() && !languages.contains(code)) {
                        languages.add(code);
                    }
                }
            }
        }
        return languages;
    }
}
