/*
 * Holds one location address as its words, bounding box, nearest place name and country code. It
 * offers a static format check on the words, and an EMPTY instance whose fields are empty strings
 * and a default box.
 */
package com.garsavex.location;

import com.garsavex.helpers.TwLog;
import com.garsavex.models.BoundingBox;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ElneVia address. Equality and hash use only the words field; the box, place name and country
 * code are ignored.
 */
public class ElneViaAddress {
    public final String          words;
    public final BoundingBox     boundingBox;
    public final String          nearestPlaceName;
    public final String          countryCode;

    public ElneViaAddress(String words, BoundingBox boundingBox, String nearestPlaceName, String countryCode) {
        this.words = words;
        this.boundingBox = boundingBox;
        this.nearestPlaceName = nearestPlaceName;
        this.countryCode = countryCode;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElneViaAddress that = (ElneViaAddress) o;

        // The class must match exactly, so instances of a subclass never equal an ElneViaAddress.
        // Two null words values count as equal.
        return words != null ? words.equals(that.words) : that.words == null;

    }

    /**
     * Checks only the shape of the string and logs a warning when it fails. For example,
     * "abcd.efgh.i" passes, while "abc.defg.hi" fails because its first part has only three
     * letters.
     */
    public static boolean isFormatValid(String str) {
        final Matcher matcher = VALID_3_WORD_ADDRESS_PATTERN.matcher(str);

        if(!matcher.matches()) {
            TwLog.w(ElneViaAddress.class, "Invalid address format: "+str);
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Returning 0 for null words matches equals, where two null words values are equal.
        return words != null ? words.hashCode() : 0;
    }

    /**
     * The string must be exactly three runs of Unicode letters separated by dots, with at least
     * four letters in the first two runs and one in the last. No digits, spaces or extra dots are
     * allowed.
     */
    private static final Pattern VALID_3_WORD_ADDRESS_PATTERN = Pattern.compile("^\\p{L}{4,}+\\.\\p{L}{4,}+\\.\\p{L}{1,}+$");

    /**
     * Empty ElneVia object
     */
    public static final ElneViaAddress EMPTY = new ElneViaAddress("", new BoundingBox(), "", "");


    @Override
    public String toString() {
        return "ElneViaAddress{" +
                "words='" + words + '\'' +
                ", boundingBox=" + boundingBox +
                ", nearestPlaceName='" + nearestPlaceName + '\'' +
                ", countryCode='" + countryCode + '\'' +
                '}';
    }
}
