/*
 * Blurs each bitmap Glide hands to it by the instance's fixed radius, and ties Glide's disk cache
 * key and equality to that radius. Two transformations with the same radius then share cached
 * results, and different radii never collide.
 */
package com.garsavex.image;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garsavex.helpers.ViewHelper;

import java.security.MessageDigest;

public class BlurTransformation extends BitmapTransformation {

    private final int mBlurRadius;

    public BlurTransformation() {
        // The no-argument form uses a blur radius of 4.
        this(4);
    }

    public BlurTransformation(int blurRadius) {
        mBlurRadius = blurRadius;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // The pool and the target size are not used; the blurred bitmap from the helper is
        // returned as the result.
        Bitmap blur = ViewHelper.getBlurredImage(toTransform, mBlurRadius);
        return blur;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key is the class name with the radius appended, so radius 4 and radius 8 produce
        // different disk cache entries.
        messageDigest.update((getClass().getName() + mBlurRadius).getBytes());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).mBlurRadius == mBlurRadius;
    }

    @Override
    public int hashCode() {
        return getClass().getName().hashCode() * 31 + mBlurRadius;
    }

}
