/*
 * Draws a divider under every attached RecyclerView child, running from the parent's left padding
 * to its right padding. The divider is either a given drawable or a solid rectangle of a given
 * color and height.
 */
package com.garsavex.view;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The divider's intrinsic height sets its thickness, because the bottom bound is top plus that
     * height.
     */
    private final Drawable mDivider;

    /**
     * The given drawable will be used as divider
     */
    public DividerItemDecoration(Drawable drawable) {
        this.mDivider = drawable;
    }

    /**
     * A solid divider of the given color and height will be used
     */
    public DividerItemDecoration(int color, int height) {
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RectShape());
        shapeDrawable.getPaint().setColor(color);
        shapeDrawable.setIntrinsicHeight(height);
        mDivider = shapeDrawable;
    }

    /**
     * The divider is drawn after the children and no item offset is added, so it paints over
     * whatever lies just below each child's bottom margin.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // For example, a child ending at 200 with a bottom margin of 4 and a 2px divider gets
            // a divider spanning 204 to 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
