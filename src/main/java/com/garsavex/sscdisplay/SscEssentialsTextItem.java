/*
 * Full-width header card showing a chapter's title and a shortened plain-text description. The
 * text is prepared once in the constructor, taken from the only child's texts when the chapter has
 * exactly one child. Binding just sets the two texts and shows or hides a lock overlay.
 */
package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.preview.PreviewRestrictionManager;
import com.garsavex.preview.RestrictedPoiDisplayMode;

import java.sql.SQLException;

/**
 * <p>
 * A grid cell displaying a headline and a text.
 * </p>
 */

public class SscEssentialsTextItem extends SscDisplayItem<SscEssentialsTextItem.SscEssentialsTextItemViewHolder> {

    /**
     * Descriptions longer than this are ellipsized before HTML is stripped, so the text shown can
     * be shorter than the limit.
     */
    private static final int CHARACTER_DISPLAY_LIMIT = 400;
    private String mText;

    public static class SscEssentialsTextItemViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView text;
        private View restrictionOverlay;
        final View primaryTapDetector;

        public SscEssentialsTextItemViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.SscEssentialsTextItem_Title);
            this.text = (TextView) itemView.findViewById(R.id.SscEssentialsTextItem_Text);
            this.restrictionOverlay = itemView.findViewById(R.id.PreviewRestriction_SscOverlay);
            this.primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }

    public SscEssentialsTextItem(ServerSideChapter ssChapter) {
        // No parent chapter and a primary color of 0 are passed; binding here does not use colors.
        super(ssChapter, null, 0);
        // Buffer text
        try {
            // With one possible child and a non-empty child list, the first child's description in
            // the chapter's language is used, otherwise the chapter's own. On SQLException the
            // text stays null and the title is left unchanged.
            mText = ((ssChapter.getPossibleChildCount() == 1 && !ssChapter.getChildChapters().isEmpty()) ? ssChapter.getChildChapters().get(0).getTexts(ssChapter.getLanguage()) : ssChapter.getTexts(ssChapter.getLanguage())).getDescription();
            // remove html elements and line breaks from title
            setTitle(StringUtils.stripSimpleHtml(getTitle().replace("\n", " - ")));
            // Line breaks become " - ", so "A\nB" shows as "A - B" on one run of text.
            mText = (mText == null) ? "" : mText.replace("\n", " - ");
            // Truncation runs before stripping HTML, so tags count toward the 400 characters.
            mText = (mText.length() > CHARACTER_DISPLAY_LIMIT) ? StringUtils.ellipsizeText(mText, CHARACTER_DISPLAY_LIMIT, true) : mText;
            mText = StringUtils.stripSimpleHtml(mText);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_essentials_text_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscEssentialsTextItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscEssentialsTextItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        // Show restriction overlay (if applicable)
        boolean showLockedState = isRestricted() && PreviewRestrictionManager.getInstance().getRestrictedPoiDisplayMode() == RestrictedPoiDisplayMode.LOCKED;
        // Shown only for restricted items in LOCKED display mode, and hidden otherwise so a
        // recycled holder drops it.
        holder.restrictionOverlay.setVisibility(showLockedState ? View.VISIBLE : View.GONE);

        // Set texts
        holder.title.setText(getTitle());
        holder.text.setText(mText);
    }

    @Override
    public boolean isRestricted() {
        // Replaces the base rule: the preview-restrictable check is dropped, and chapters for
        // which isInMyGuide is true are never restricted.
        return !getChapter().isInMyGuide() && isGuideRestricted();
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int spanCount) {
        // As a header the card spans every column, returning the full span count it is given.
        return spanCount;
    }
}
