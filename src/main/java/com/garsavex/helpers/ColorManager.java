package com.garsavex.helpers;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;

import com.garsavex.R;
import com.garsavex.models.ServerSideChapter;

/**
 * The app's colour policy (whether cards take colours from their chapters or their images) and
 * colour arithmetic.
 */
public final class ColorManager {

    private static final ColorManager INSTANCE = new ColorManager();

    private boolean mDynamicColorsEnabled = true;
    private boolean mUseSscParentChapterColor = true;
    @ColorInt
    private int mSscForegroundDefaultColor = Color.DKGRAY;

    private ColorManager() {
    }

    public static ColorManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mDynamicColorsEnabled = context.getResources().getBoolean(R.bool.dynamic_colors_enabled);
        mUseSscParentChapterColor = context.getResources().getBoolean(R.bool.use_ssc_parent_chapter_color);
        mSscForegroundDefaultColor = ContextCompat.getColor(context, R.color.ssc_foreground_default);
    }

    /** Whether cards may take their colour from their image. */
    public boolean areDynamicColorsEnabled() {
        return mDynamicColorsEnabled;
    }

    /** Whether the card of the chapter may take its colour from its image. */
    public boolean areDynamicColorsEnabled(ServerSideChapter chapter) {
        return mDynamicColorsEnabled && (chapter == null || !mUseSscParentChapterColor);
    }

    /** Whether chapter cards take the colours of their (parent) chapter's visual identity. */
    public boolean useSscParentChapterColor() {
        return mUseSscParentChapterColor;
    }

    @ColorInt
    public int getSscForegroundDefaultColor() {
        return mSscForegroundDefaultColor;
    }

    /** The colour with its alpha set to the fraction (0..1). */
    @ColorInt
    public static int getWithAlpha(@ColorInt int color, float alpha) {
        final int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The colour with its HSV value multiplied by the factor (clamped to 0..1). */
    @ColorInt
    public static int getWithValue(@ColorInt int color, float factor) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** A darker shade, as used for the status bar above a primary colour. */
    @ColorInt
    public static int getDark(@ColorInt int color) {
        return getWithValue(color, 0.8f);
    }

    /** An accent for a primary colour: the same hue, more saturated and brighter. */
    @ColorInt
    public static int getAccent(@ColorInt int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(1f, hsv[1] * 1.2f);
        hsv[2] = Math.min(1f, hsv[2] * 1.3f + 0.1f);
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** The average of two colours, channel by channel. */
    @ColorInt
    public static int mix(@ColorInt int first, @ColorInt int second) {
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2,
                (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2,
                (Color.blue(first) + Color.blue(second)) / 2);
    }
}
