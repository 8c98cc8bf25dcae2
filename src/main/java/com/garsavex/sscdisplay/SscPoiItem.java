package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;

import com.garsavex.R;
import com.garsavex.models.Fact;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

/**
 * A card of a single place (POI). Looks like the default card; in selection mode it also shows a
 * check box whose taps go to the grid as the item's secondary action. A locked item shows its
 * state but cannot be toggled.
 */
public class SscPoiItem extends SscDefaultItem {

    private boolean mSelectionEnabled;
    private boolean mSelected;
    private boolean mSelectionLocked;
    /** Set by setSelected(.., true) and consumed by the next bind, which then animates. */
    private boolean mAnimateSelection;

    public static class SscPoiItemViewHolder extends SscDefaultItemViewHolder {
        final CheckBox selection;

        public SscPoiItemViewHolder(View itemView) {
            super(itemView);
            this.selection = (CheckBox) itemView.findViewById(R.id.SscPoiItem_Selection);
        }
    }

    public SscPoiItem(ServerSideChapter chapter, int primaryColor, List<Fact> chapterFacts) {
        super(chapter, null, primaryColor, chapterFacts);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_poi_grid_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscPoiItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscDefaultItemViewHolder holder) {
        super.onBindViewHolder(holder);
        final SscPoiItemViewHolder poiHolder = (SscPoiItemViewHolder) holder;
        poiHolder.selection.setVisibility(mSelectionEnabled ? View.VISIBLE : View.GONE);
        poiHolder.selection.setChecked(mSelected);
        poiHolder.selection.setEnabled(!mSelectionLocked);
        if (mAnimateSelection) {
            mAnimateSelection = false;
            poiHolder.selection.setScaleX(0.6f);
            poiHolder.selection.setScaleY(0.6f);
            poiHolder.selection.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
        if (mSelectionEnabled && !mSelectionLocked) {
            getSscAdapter().listenForItemSecondaryActionClick(poiHolder.selection, holder);
        } else {
            poiHolder.selection.setOnClickListener(null);
        }
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    public void setSelectionEnabled(boolean selectionEnabled) {
        mSelectionEnabled = selectionEnabled;
    }

    public boolean isSelectionEnabled() {
        return mSelectionEnabled;
    }

    /**
     * @param animate whether the next bind animates the new state.
     */
    public void setSelected(boolean selected, boolean animate) {
        if (mSelectionLocked) {
            return;
        }
        mAnimateSelection = animate && selected != mSelected;
        mSelected = selected;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelectionLocked(boolean selectionLocked) {
        mSelectionLocked = selectionLocked;
    }

    public boolean isSelectionLocked() {
        return mSelectionLocked;
    }
}
