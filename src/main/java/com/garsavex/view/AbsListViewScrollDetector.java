/*
 * Turns list scroll callbacks into vertical pixel deltas by remembering where each visible item's
 * top edge was on the previous onScroll and comparing it with where it is now. The delta is added
 * to a running total, and both are passed to the optional listener.
 */
package com.garsavex.view;

import android.annotation.SuppressLint;
import android.util.SparseArray;
import android.widget.AbsListView;

@SuppressWarnings("UnusedDeclaration")
public class AbsListViewScrollDetector implements AbsListView.OnScrollListener {

    /**
     * Maps adapter position to child top from the latest onScroll. It is null before the first
     * call, so the first call only records positions.
     */
    private SparseArray<Integer> mPositions;
    private int mTotalY;
    private AbsListViewScrollListener mListener;

    /**
     * Create a Listener for a AbstractList
     */
    public AbsListViewScrollDetector(AbsListViewScrollListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // This method is required by the interface. We do not need to do anything here.
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        SparseArray<Integer> positions = mPositions;
        mPositions = new SparseArray<>();

        for (int i = 0; i < visibleItemCount; i++) {
            mPositions.put(firstVisibleItem + i, view.getChildAt(i).getTop());
        }

        if (positions == null) return;

        // SparseArray keys run in ascending order, so the lowest position visible in both
        // snapshots decides. For example, position 5 at top 100 before and at 80 now gives dy -20.
        // If no position is shared, nothing is reported and mTotalY stays the same.
        for (int i = 0; i < positions.size(); i++) {
            int position = positions.keyAt(i);
            int oldTop = positions.get(position);
            Integer top = mPositions.get(position);
            if (top != null) {
                int dy = top - oldTop;
                mTotalY += dy;
                if (mListener != null) {
                    mListener.onScroll(view, dy, mTotalY);
                }
                return;
            }
        }
    }

    public interface AbsListViewScrollListener {
        void onScroll(AbsListView view, float dY, float mTotalY);
    }
}
