package com.garsavex.helpers;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * String helpers.
 */
public final class StringUtils {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private StringUtils() {
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Parses a decimal integer, or gives the default for null or a string that is no integer.
     */
    public static int parseInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Upper-cases the first character: "amazon" gives "Amazon".
     */
    public static String capitalize(String s) {
        if (isEmptyString(s)) {
            return s;
        }
        return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
    }

    /**
     * Splits at every separator. An empty string gives no parts; empty parts between separators
     * are kept: "1,,2" gives ["1", "", "2"].
     */
    public static String[] split(String s, char separator) {
        if (isEmptyString(s)) {
            return new String[0];
        }
        final List<String> parts = new ArrayList<>();
        int start = 0;
        int index;
        while ((index = s.indexOf(separator, start)) != -1) {
            parts.add(s.substring(start, index));
            start = index + 1;
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static String join(Collection<?> items, char separator) {
        return join(items, String.valueOf(separator));
    }

    public static String join(Collection<?> items, String separator) {
        final StringBuilder builder = new StringBuilder();
        final Iterator<?> iterator = items.iterator();
        while (iterator.hasNext()) {
            builder.append(iterator.next());
            if (iterator.hasNext()) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    public static String join(Object[] items, char separator) {
        return join(Arrays.asList(items), String.valueOf(separator));
    }

    public static String join(Object[] items, String separator) {
        return join(Arrays.asList(items), separator);
    }

    public static String join(int[] items, char separator) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(items[i]);
        }
        return builder.toString();
    }

    /**
     * Removes simple HTML markup: line-break and paragraph tags become line breaks, other tags are
     * dropped and the common entities are decoded.
     */
    public static String stripSimpleHtml(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</p>", "\n")
                .replaceAll("<[^>]*>", "");
        text = text.replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
        return text.trim();
    }

    /**
     * Shortens the text to at most maxLength characters, the last of them an ellipsis. With
     * atWordBoundary the cut goes back to the last space, so no word is broken.
     */
    public static String ellipsizeText(String text, int maxLength, boolean atWordBoundary) {
        if (text == null || text.length() <= maxLength || maxLength < 1) {
            return text;
        }
        int end = maxLength - 1;
        if (atWordBoundary) {
            final int space = text.lastIndexOf(' ', end);
            if (space > 0) {
                end = space;
            }
        }
        return text.substring(0, end).trim() + "\u2026";
    }

    /**
     * Puts the launch source into a tour booking URL in place of its placeholder.
     */
    public static String replaceTourLaunchedFromPlaceholder(String url, String launchedFrom) {
        if (url == null) {
            return null;
        }
        return url.replace(LocationDetailsLoadingHelper.PLACEHOLDER_URL_TOUR_SOURCE, emptyIfNull(launchedFrom));
    }

    /**
     * The hex digest of the UTF-8 bytes of the input, e.g. with "md5" or "SHA-256".
     */
    public static String digest(String input, String algorithm) throws NoSuchAlgorithmException {
        final MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
        final byte[] hash = messageDigest.digest(input.getBytes(UTF_8));
        final StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * The SHA-256 hash of the UTF-8 bytes of the input, Base64-encoded.
     *
     * @throws NoSuchAlgorithmException when the platform offers no SHA-256 (callers turn it into
     *                                  their own error)
     */
    public static String sha256_base64(String input) throws NoSuchAlgorithmException {
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        return Base64.encode(messageDigest.digest(input.getBytes(UTF_8)));
    }

    /**
     * A byte count with a unit, the number formatted with the given DecimalFormat pattern:
     * 1536 with "#.#" gives "1.5 KB".
     */
    public static String getReadableFileSize(long size, String pattern) {
        if (size <= 0) {
            return "0 B";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        final int group = Math.min(units.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        return new DecimalFormat(pattern).format(size / Math.pow(1024, group)) + " " + units[group];
    }

    /**
     * A duration as a countdown: "05:04:03" (hours:minutes:seconds), with the days in front when
     * there are any ("2d 05:04:03"). Negative durations count as zero.
     */
    public static String getTimeString(long millis) {
        final long ms = Math.max(0, millis);
        final long days = TimeUnit.MILLISECONDS.toDays(ms);
        final long hours = TimeUnit.MILLISECONDS.toHours(ms) % 24;
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        final String time = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        return days > 0 ? days + "d " + time : time;
    }

    /**
     * "key = value" per line, for logs.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        final StringBuilder builder = new StringBuilder();
        for (String key : bundle.keySet()) {
            builder.append(key).append(" = ").append(bundle.get(key)).append('\n');
        }
        return builder.toString();
    }

    /**
     * The parameters of a URL query ("a=1&b=x%20y"), URL-decoded. A name without a value maps to
     * "". A null or empty query gives an empty map.
     */
    public static Map<String, String> queryToParameters(String query) {
        final Map<String, String> parameters = new LinkedHashMap<>();
        if (isEmptyString(query)) {
            return parameters;
        }
        for (String pair : split(query, '&')) {
            if (pair.isEmpty()) {
                continue;
            }
            final int index = pair.indexOf('=');
            final String name = index >= 0 ? pair.substring(0, index) : pair;
            final String value = index >= 0 ? pair.substring(index + 1) : "";
            parameters.put(decode(name), decode(value));
        }
        return parameters;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
