package com.garsavex.sscdisplay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.ServerSideChapter;
import com.garsavex.models.Texts;

import java.sql.SQLException;

/**
 * A full-width header card with the introduction of a guide or trip: its title and the start of
 * its text, on the primary colour.
 */
public class SscIntroductionItem extends SscDisplayItem<SscIntroductionItem.SscIntroductionItemViewHolder> {

    private static final int CHARACTER_DISPLAY_LIMIT = 400;
    private String mText;

    public static class SscIntroductionItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView text;
        final View primaryTapDetector;

        public SscIntroductionItemViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.SscIntroductionItem_Title);
            this.text = (TextView) itemView.findViewById(R.id.SscIntroductionItem_Text);
            this.primaryTapDetector = itemView.findViewById(R.id.primary_tap_detector);
        }
    }

    public SscIntroductionItem(ServerSideChapter chapter, int primaryColor) {
        super(chapter, null, primaryColor);
        try {
            Texts texts = chapter.getTexts(chapter.getLanguage());
            String text = texts != null ? texts.getDescription() : null;
            text = text == null ? "" : StringUtils.stripSimpleHtml(text.replace("\n", " "));
            mText = text.length() > CHARACTER_DISPLAY_LIMIT ? StringUtils.ellipsizeText(text, CHARACTER_DISPLAY_LIMIT, true) : text;
        } catch (SQLException e) {
            TwLog.w(getClass(), "Could not read the introduction text of " + chapter, e);
            mText = "";
        }
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.ssc_introduction_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(View itemView) {
        return new SscIntroductionItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SscIntroductionItemViewHolder holder) {
        getSscAdapter().listenForItemPrimaryActionClick(holder.primaryTapDetector, holder);
        if (getPrimaryColor() != 0) {
            holder.itemView.setBackgroundColor(getPrimaryColor());
        }
        holder.title.setText(getTitle());
        holder.text.setText(mText);
    }

    @Override
    public boolean isHeader() {
        return true;
    }

    @Override
    public int getSpanCount(int defaultSpanCount) {
        return defaultSpanCount;
    }
}
