package com.garsavex.view;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.helpers.TwLog;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Any orientation other than VERTICAL is treated as horizontal.
     */
    public final static int VERTICAL = 1;
    public final static int HORIZONTAL = 2;

    private int spacing;
    private int spanCount;
    private boolean isVertical;
    private boolean includeEdges;

    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges) {
        this(spanCount, spacing, includeEdges, VERTICAL);
    }

    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdges, int orientation) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdges = includeEdges;
        this.isVertical = (orientation == VERTICAL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The lookup is resolved on first use and then cached, so a layout manager swapped in
        // later is not seen.
        if (mSpanSizeLookup == null) {
            RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
            // Non-grid layout managers get a lookup that gives every item one span.
            mSpanSizeLookup = (layoutManager instanceof GridLayoutManager) ?
                    ((GridLayoutManager) layoutManager).getSpanSizeLookup() : new ListSpanSizeLookup(spanCount);
        }

        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            TwLog.w(getClass(), "The item is no longer in the adapter.");
            return;
        }

        // Items spanning every column get fixed edge spacing rather than the per-column split
        // below.
        if (mSpanSizeLookup.getSpanSize(position) == spanCount) {
            // child view spans the full row

            if (includeEdges) {
                outRect.left = spacing;
                // horizontally scrolling LayoutManager only needs right spacing after the last item
                outRect.right = (isVertical || position == parent.getAdapter().getItemCount() - 1) ? spacing : 0;

                // vertically scrolling LayoutManager only needs top spacing in the first row
                outRect.top = (isVertical && !isInFirstRow(position)) ? 0 : spacing;
                outRect.bottom = spacing;
            } else {
                // vertically scrolling LayoutManager doesn't need left spacing
                outRect.left = (isVertical || position == 0) ? 0 : spacing;
                outRect.right = 0;

                // horizontally scrolling LayoutManager doesn't need top spacing
                outRect.top = (!isVertical || position == 0) ? 0 : spacing;
                outRect.bottom = 0;
            }

        } else {
            // child view is a item

            int column = mSpanSizeLookup.getSpanIndex(position, spanCount);
            if (includeEdges) {
                // The spacing is split so every gap adds up to spacing. With spanCount 3 and
                // spacing 30: column 0 gets left 30 and right 10, column 1 gets 20 and 20, and
                // column 2 gets 10 and 30.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                outRect.top = isInFirstRow(position) ? spacing : 0;
                outRect.bottom = spacing;
            } else {
                // Without edges the outer sides are 0. With spanCount 3 and spacing 30: left/right
                // are 0/20, 10/10 and 20/0, so each inner gap is 30.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                // not first row
                int spanGroupIndex = mSpanSizeLookup.getSpanGroupIndex(position, spanCount);
                // Only rows after the first get top spacing.
                if (spanGroupIndex > 0) {
                    outRect.top = spacing;
                }
            }
            // For a horizontally scrolling grid the span index runs along the vertical axis.
            if (!isVertical) {
                outRect.set(outRect.top, outRect.left, outRect.bottom, outRect.right);
            }
        }
    }

    /**
     * Sums the span sizes of earlier items; once they fill spanCount, or the item itself no longer
     * fits beside them, the item is in a later row.
     * For example, with 2 spans and single-span items, position 2 is not in the first row. The
     * cost grows with position.
     */
    private boolean isInFirstRow(int position) {
        int spanNeeded = 0;
        for (int i = 0; i < position; i++) {
            spanNeeded += mSpanSizeLookup.getSpanSize(i);
            if (spanNeeded >= spanCount) return false;
        }
        return spanNeeded + mSpanSizeLookup.getSpanSize(position) <= spanCount;
    }

    private static class ListSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

        final int spanCount;

        private ListSpanSizeLookup(int spanCount) {
            this.spanCount = spanCount;
        }

        @Override
        public int getSpanSize(int position) {
            // Every item takes one span, so the full-span branch is only reached when spanCount is
            // 1.
            return 1;
        }
    }
}
