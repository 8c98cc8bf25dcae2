package com.garsavex.sscdisplay;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garsavex.adapters.SscGridAdapter;
import com.garsavex.helpers.ColorManager;
import com.garsavex.models.FactType;
import com.garsavex.models.ServerSideChapter;

import java.util.Arrays;
import java.util.List;

public abstract class SscDisplayItem<T extends RecyclerView.ViewHolder> {

    /**
     * Primary card color; 0 means unset, and getSecondaryColor then has nothing to derive from.
     */
    private int mPrimaryColor;
    /**
     * Secondary color; 0 means unset until getSecondaryColor derives one and stores it here.
     */
    private int mSecondaryColor;
    private String mTitle;
    private String mSubtitle;
    private ServerSideChapter mChapter;
    private final ServerSideChapter mParentChapter;
    private boolean mIsGuideRestricted;
    private SscGridAdapter mSscAdapter;
    private String mCopyrightInfo;
    private boolean mDestroyed;

    /**
     * Fixed-size list from Arrays.asList holding the ids of the listed fact types: elements can be
     * replaced, but add or remove throws.
     */
    public static final List<Integer> SSC_DISPLAY_ITEM_FACT_TYPE_IDS = Arrays.asList(
            FactType.EXT_IMAGE_URL.id,
            FactType.LOCATION_IMAGE_OVERLAY_ICON.id,
            FactType.POI_IMAGE_OVERLAY.id,
            FactType.CLASSIFICATION.id,
            FactType.ACCOMMODATION_FROM_PRICE_EUROCENTS.id,
            FactType.VIRTUAL_CHAPTER_LOCATION_TYPE_IDS.id
    );

    /**
     * The title defaults to "" when there is no chapter or no chapter title, so getTitle returns
     * null only after setTitle(null).
     */
    public SscDisplayItem(@Nullable ServerSideChapter chapter,
                          @Nullable ServerSideChapter parentChapter,
                          int primaryColor) {
        this.mChapter = chapter;
        this.mParentChapter = parentChapter;
        this.mPrimaryColor = primaryColor;
        // init title
        this.mTitle = (mChapter == null || mChapter.getTitle() == null) ? "" : mChapter.getTitle();
    }

    public abstract int getItemLayoutId();

    public abstract RecyclerView.ViewHolder onCreateViewHolder(View itemView);

    public abstract void onBindViewHolder(T holder);

    public void onRecycled(RecyclerView.ViewHolder holder) {}

    public void onStart() {}

    public void onStop() {}

    public abstract boolean isHeader();

    public boolean isFilterable() {
        return false;
    }

    /**
     * Override this method if your cell spans more than one column.
     * Intended to be used when changing span-count in grid layout.
     * @param defaultSpanCount The default SpanCount (= number of columns)
     * @return The number of columns the cell spans.
     */
    @SuppressWarnings("unused")
    public int getSpanCount(int defaultSpanCount) {
        return 1;
    }

    public ServerSideChapter getChapter() {
        return mChapter;
    }

    public ServerSideChapter getParentChapter() {
        return mParentChapter;
    }

    public int getPrimaryColor() {
        return mPrimaryColor;
    }

    public int getSecondaryColor() {
        // Fallback if no secondary color was set
        mSecondaryColor = (mSecondaryColor != 0) ? mSecondaryColor : ((mPrimaryColor != 0) ? ColorManager.getWithAlpha(mPrimaryColor, 0.75f) : 0);
        return mSecondaryColor;
    }

    public void setPrimaryColor(int primaryColor) {
        this.mPrimaryColor = primaryColor;
    }

    public void setSecondaryColor(int secondaryColor) {
        this.mSecondaryColor = secondaryColor;
    }

    public boolean isRestricted() {
        // True only when there is a chapter, the guide is restricted and the chapter itself allows
        // preview restriction.
        return mChapter != null && mIsGuideRestricted && mChapter.isPreviewRestrictable();
    }

    public void setGuideRestricted(boolean isGuideRestricted) {
        this.mIsGuideRestricted = isGuideRestricted;
    }

    protected boolean isGuideRestricted() {
        return mIsGuideRestricted;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    protected void setTitle(String title) {
        this.mTitle = title;
    }

    protected void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    @Nullable
    public String getCopyrightInfo() {
        return mCopyrightInfo;
    }

    protected void setCopyrightInfo(String copyrightInfo) {
        this.mCopyrightInfo = copyrightInfo;
    }

    public void setSscAdapter(SscGridAdapter sscAdapter) {
        this.mSscAdapter = sscAdapter;
    }

    protected SscGridAdapter getSscAdapter() {
        return mSscAdapter;
    }

    /**
     * Override this method to clean up resources.
     */
    public void onDestroy() {
        // Only sets the flag; an override should call super so isDestroyed stays accurate.
        this.mDestroyed = true;
    }

    /**
     * @return if this display items cleanup method was already triggered.
     * @see #onDestroy()
     */
    @SuppressWarnings("unused")
    public boolean isDestroyed() {
        return mDestroyed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SscDisplayItem<?> that = (SscDisplayItem<?>) o;

        // Items with a chapter compare by chapter alone, ignoring titles; two items without a
        // chapter compare by title.
        if (mChapter != null) return mChapter.equals(that.mChapter);
        if (that.mChapter != null) return false;

        return (mTitle != null) ? mTitle.equals(that.mTitle) : that.mTitle == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: the class name stands in for the getClass check, and the title counts
        // only when there is no chapter, so equal items hash alike.
        int result = getClass().getSimpleName().hashCode();
        result = 31 * result + (mChapter != null ? mChapter.hashCode() : 0);
        result = 31 * result + (mChapter == null && mTitle != null ? mTitle.hashCode() : 0);
        return result;
    }
}
