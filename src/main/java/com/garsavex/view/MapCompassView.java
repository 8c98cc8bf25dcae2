/*
 * Draws a compass rose scaled to the view with a needle rotated about the view's center. Both
 * drawables load lazily from resource ids on first use. configureBounds runs on every size change
 * and every time a drawable is set; it centers both drawables and computes the center and scale
 * that onDraw applies. setRotation is overridden so that it stores the needle angle instead of
 * rotating the whole view.
 */
package com.garsavex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garsavex.R;

public class MapCompassView extends View {

    private Drawable mCompassRoseDrawable;
    private Drawable mCompassNeedleDrawable;
    /**
     * These ids are used whenever the matching drawable field is null. Changing an id clears that
     * drawable so it reloads from the new id.
     */
    private int mCompassNeedleResource;
    private int mCompassRoseResource;

    private int mCenterX;
    private int mCenterY;
    /**
     * Each scale is the view size divided by the suggested minimum size, as recomputed in
     * configureBounds.
     */
    private float mScaleX;
    private float mScaleY;

    /**
     * Needle angle in degrees, applied about the center in onDraw.
     */
    private float mRotation;

    public MapCompassView(Context context) {
        super(context);
        mCompassNeedleResource = R.drawable.widget_compass_needle;
        mCompassRoseResource = R.drawable.widget_compass_rose;
        mCenterX = 0;
        mCenterY = 0;
        mScaleX = 1;
        mScaleY = 1;
        mRotation = 0.0f;
    }

    public MapCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCompassNeedleResource = R.drawable.widget_compass_needle;
        mCompassRoseResource = R.drawable.widget_compass_rose;
        mCenterX = 0;
        mCenterY = 0;
        mScaleX = 1;
        mScaleY = 1;
        mRotation = 0.0f;
    }

    public MapCompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCompassNeedleResource = R.drawable.widget_compass_needle;
        mCompassRoseResource = R.drawable.widget_compass_rose;
        mCenterX = 0;
        mCenterY = 0;
        mScaleX = 1;
        mScaleY = 1;
        mRotation = 0.0f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        configureBounds();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int saveCount = canvas.save();

        Drawable compassRoseDrawable = getCompassRoseDrawable();
        Drawable compassNeedleDrawable = getCompassNeedleDrawable();

        if (compassRoseDrawable != null) {
            // The scale is applied before the rotate, and both stay in effect until
            // restoreToCount, so the needle is drawn under the rose's scale too.
            canvas.scale(mScaleX, mScaleY, mCenterX, mCenterY);
            compassRoseDrawable.draw(canvas);
        }

        if (compassNeedleDrawable != null) {
            final float rotation = mRotation;
            canvas.rotate(rotation, mCenterX, mCenterY);
            compassNeedleDrawable.draw(canvas);
        }

        canvas.restoreToCount(saveCount);
    }

    public void configureBounds() {
        Drawable compassRoseDrawable = getCompassRoseDrawable();
        Drawable compassNeedleDrawable = getCompassNeedleDrawable();

        if (compassRoseDrawable == null || compassNeedleDrawable == null) {
            return;
        }

        int vwidth = getWidth();
        int vheight = getHeight();

        // This returns early only when both dimensions are 0, as before layout; a zero in just one
        // dimension passes.
        if (vwidth == 0 && vheight == 0) {
            return;
        }

        mCenterX = vwidth / 2;
        mCenterY = vheight / 2;
        // For example, a 200x200 view with a suggested minimum of 100 gives center (100, 100) and
        // scale 2.
        mScaleX = vwidth / (float) getSuggestedMinimumWidth();
        mScaleY = vheight / (float) getSuggestedMinimumHeight();

        // These insets center the rose at its minimum size. For example, a 200-wide view and an
        // 80-wide rose give h0 = 60 and bounds 60 to 140, which the scale in onDraw then enlarges
        // about the center.
        int h0 = (vwidth - compassRoseDrawable.getMinimumWidth()) / 2;
        int v0 = (vheight - compassRoseDrawable.getMinimumHeight()) / 2;

        compassRoseDrawable.setBounds(h0, v0, vwidth - h0, vheight - v0);
        compassNeedleDrawable.setBounds(
                mCenterX - (compassNeedleDrawable.getMinimumWidth() / 2),
                mCenterY - (compassNeedleDrawable.getMinimumHeight() / 2),
                mCenterX + (compassNeedleDrawable.getMinimumWidth() / 2),
                mCenterY + (compassNeedleDrawable.getMinimumHeight() / 2)
        );
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return Math.max(getNeedleLength(), getCompassRoseDrawable().getMinimumWidth());
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return Math.max(getNeedleLength(), getCompassRoseDrawable().getMinimumHeight());
    }

    private int getNeedleLength() {
        Drawable needleDrawable = getCompassNeedleDrawable();
        if (needleDrawable == null) {
            return 0;
        }

        int w = needleDrawable.getMinimumWidth();
        int h = needleDrawable.getMinimumHeight();
        // The needle's diagonal plus one covers its extent at any angle. For example, 30x40 gives
        // 50 + 1 = 51.
        return (int)Math.sqrt(w * w + h * h) + 1;
    }

    public Drawable getCompassNeedleDrawable() {
        if (mCompassNeedleDrawable == null) {
            setCompassNeedleDrawable(getResources().getDrawable(mCompassNeedleResource));
        }

        return mCompassNeedleDrawable;
    }

    public void setCompassNeedleDrawable(Drawable drawable) {
        // Clearing the callback and unscheduling stops the old drawable from still referring to
        // this view after it is replaced.
        if (mCompassNeedleDrawable != null) {
            mCompassNeedleDrawable.setCallback(null);
            unscheduleDrawable(mCompassNeedleDrawable);
        }

        mCompassNeedleDrawable = drawable;

        configureBounds();
    }

    public void setCompassNeedleResource(int id) {
        mCompassNeedleResource = id;
        // configureBounds inside the setter calls the getter, which finds the field null and loads
        // the new id's drawable right away.
        setCompassNeedleDrawable(null);
        invalidate();
    }

    public void setCompassRoseResource(int id) {
        mCompassRoseResource = id;
        setCompassRoseDrawable(null);
        invalidate();
    }

    public Drawable getCompassRoseDrawable() {
        if (mCompassRoseDrawable == null) {
            setCompassRoseDrawable(getResources().getDrawable(mCompassRoseResource));
        }

        return mCompassRoseDrawable;
    }

    public void setCompassRoseDrawable(Drawable drawable) {
        if (mCompassRoseDrawable != null) {
            mCompassRoseDrawable.setCallback(null);
            unscheduleDrawable(mCompassRoseDrawable);
        }

        mCompassRoseDrawable = drawable;

        configureBounds();
    }

    @Override
    public float getRotation() {
        return mRotation;
    }

    @Override
    public void setRotation(float degrees) {
        // Only the stored angle changes, and invalidate triggers the redraw that applies it.
        // View's own rotation property is left as it was.
        mRotation = degrees;
        invalidate();
    }
}
