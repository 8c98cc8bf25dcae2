// Stand-in for easyviewindicator (com.kingfisher.easyviewindicator, not served): a row of dots,
// one per adapter item of a paging RecyclerView, the dot of the current page filled.
package com.kingfisher.easyviewindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class RecyclerViewIndicator extends View {
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private final float mDotSpacing;
    private RecyclerView mRecyclerView;
    private int mItemCount;
    private int mCurrentPosition;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            updateCurrentPosition();
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            updateCurrentPosition();
        }
    };

    public RecyclerViewIndicator(Context context) {
        this(context, null);
    }

    public RecyclerViewIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mDotRadius = 4 * density;
        mDotSpacing = 8 * density;
        mSelectedPaint.setColor(Color.WHITE);
        mUnselectedPaint.setColor(Color.argb(110, 255, 255, 255));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) mRecyclerView.removeOnScrollListener(mScrollListener);
        mRecyclerView = recyclerView;
        if (recyclerView != null) recyclerView.addOnScrollListener(mScrollListener);
        forceUpdateItemCount();
    }

    public void forceUpdateItemCount() {
        RecyclerView.Adapter<?> adapter = mRecyclerView == null ? null : mRecyclerView.getAdapter();
        mItemCount = adapter == null ? 0 : adapter.getItemCount();
        updateCurrentPosition();
        requestLayout();
        invalidate();
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    private void updateCurrentPosition() {
        int position = mCurrentPosition;
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int p = lm.findFirstCompletelyVisibleItemPosition();
            if (p == RecyclerView.NO_POSITION) p = lm.findFirstVisibleItemPosition();
            if (p != RecyclerView.NO_POSITION) position = p;
        }
        position = Math.max(0, Math.min(position, mItemCount - 1));
        if (position != mCurrentPosition) {
            mCurrentPosition = position;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getPaddingLeft() + getPaddingRight() + mItemCount * 2 * mDotRadius + Math.max(0, mItemCount - 1) * mDotSpacing);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mDotRadius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mItemCount <= 0) return;
        float total = mItemCount * 2 * mDotRadius + (mItemCount - 1) * mDotSpacing;
        float x = (getWidth() - total) / 2f + mDotRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mItemCount; i++) {
            canvas.drawCircle(x, y, mDotRadius, i == mCurrentPosition ? mSelectedPaint : mUnselectedPaint);
            x += 2 * mDotRadius + mDotSpacing;
        }
    }
}
