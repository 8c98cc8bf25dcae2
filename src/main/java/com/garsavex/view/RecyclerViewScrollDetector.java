package com.garsavex.view;

import android.support.v7.widget.RecyclerView;

/**
 * Reports the vertical scrolling of a RecyclerView like {@link ViewTreeScrollDetector}: the
 * change (positive when the content moves down, i.e. scrolling up) and the total offset.
 */
public class RecyclerViewScrollDetector extends RecyclerView.OnScrollListener {

    public interface RecyclerViewScrollListener {
        void onScroll(RecyclerView recyclerView, float deltaY, float totalY);
    }

    private final RecyclerViewScrollListener mListener;
    private float mTotalY;

    public RecyclerViewScrollDetector(RecyclerViewScrollListener listener) {
        mListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        mTotalY += dy;
        if (mListener != null) {
            mListener.onScroll(recyclerView, -dy, mTotalY);
        }
    }
}
