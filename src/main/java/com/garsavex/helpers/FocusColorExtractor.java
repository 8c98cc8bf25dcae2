package com.garsavex.helpers;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Finds the colour an image is "about": the most frequent clearly coloured hue among its pixels,
 * darkened enough to carry white text. 0 when the image has no such colour (greys, very dark or
 * very light images).
 */
public final class FocusColorExtractor {

    private static final int SAMPLE_SIZE = 32;
    private static final int HUE_BUCKETS = 24;
    private static final float MIN_SATURATION = 0.25f;
    private static final float MIN_VALUE = 0.2f;
    private static final float MAX_FOCUS_VALUE = 0.7f;
    /** A hue must cover at least this share of the sampled pixels. */
    private static final float MIN_SHARE = 0.05f;

    private FocusColorExtractor() {
    }

    public static int getFocusColor(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        final Bitmap sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, true);
        final int[] counts = new int[HUE_BUCKETS];
        final float[] saturationSums = new float[HUE_BUCKETS];
        final float[] valueSums = new float[HUE_BUCKETS];
        final float[] hueSums = new float[HUE_BUCKETS];
        final float[] hsv = new float[3];
        int total = 0;
        for (int y = 0; y < SAMPLE_SIZE; y++) {
            for (int x = 0; x < SAMPLE_SIZE; x++) {
                final int pixel = sample.getPixel(x, y);
                if (Color.alpha(pixel) < 128) {
                    continue;
                }
                total++;
                Color.colorToHSV(pixel, hsv);
                if (hsv[1] < MIN_SATURATION || hsv[2] < MIN_VALUE) {
                    continue;
                }
                final int bucket = Math.min(HUE_BUCKETS - 1, (int) (hsv[0] / 360f * HUE_BUCKETS));
                counts[bucket]++;
                hueSums[bucket] += hsv[0];
                saturationSums[bucket] += hsv[1];
                valueSums[bucket] += hsv[2];
            }
        }
        if (sample != bitmap) {
            sample.recycle();
        }
        int best = -1;
        for (int i = 0; i < HUE_BUCKETS; i++) {
            if (counts[i] > 0 && (best == -1 || counts[i] > counts[best])) {
                best = i;
            }
        }
        if (best == -1 || total == 0 || counts[best] < total * MIN_SHARE) {
            return 0;
        }
        final float hue = hueSums[best] / counts[best];
        final float saturation = saturationSums[best] / counts[best];
        final float value = Math.min(MAX_FOCUS_VALUE, valueSums[best] / counts[best]);
        return Color.HSVToColor(new float[]{hue, saturation, value});
    }
}
