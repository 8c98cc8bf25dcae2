package com.garsavex.sscdisplay;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;

/**
 * The look of a chapter card: the core chapter it stands for, its (screen) name, its icon and its
 * front (foreground) and back (background) colours. An icon resource id of 0 means "no icon", a
 * colour of 0 "not set", an empty name "none".
 */
public final class SscVisualIdentity {

    private final int mChapterId;
    private final String mName;
    @DrawableRes
    private final int mIconResId;
    @ColorInt
    private final int mFrontColor;
    @ColorInt
    private final int mBackColor;

    public SscVisualIdentity(int chapterId, String name, @DrawableRes int iconResId, @ColorInt int frontColor, @ColorInt int backColor) {
        mChapterId = chapterId;
        mName = name;
        mIconResId = iconResId;
        mFrontColor = frontColor;
        mBackColor = backColor;
    }

    public int getChapterId() {
        return mChapterId;
    }

    /** The screen name of the chapter, as reported to analytics; empty for none. */
    public String getName() {
        return mName;
    }

    public boolean hasIcon() {
        return mIconResId != 0;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }

    public boolean hasFrontColor() {
        return mFrontColor != 0;
    }

    @ColorInt
    public int getFrontColor() {
        return mFrontColor;
    }

    public boolean hasBackColor() {
        return mBackColor != 0;
    }

    @ColorInt
    public int getBackColor() {
        return mBackColor;
    }

    @Override
    public String toString() {
        return "SscVisualIdentity{chapterId=" + mChapterId + ", name=" + mName + ", icon=" + mIconResId + "}";
    }
}
