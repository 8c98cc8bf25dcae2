package com.garsavex.sscdisplay;

import android.support.annotation.Nullable;

import com.garsavex.models.Fact;
import com.garsavex.models.ServerSideChapter;

import java.util.List;

/**
 * A card of a chapter that leads to further chapters (a category). It looks like the default card
 * and carries the title of the section it is listed in as its subtitle. A category can be hidden
 * by the grid's filters unless it was made unfilterable (sponsored chapters).
 */
public class SscCategoryItem extends SscDefaultItem {

    private final boolean mFilterable;

    public SscCategoryItem(ServerSideChapter chapter, @Nullable ServerSideChapter parentChapter, String sectionTitle,
                           int primaryColor, boolean filterable, List<Fact> chapterFacts) {
        super(chapter, parentChapter, primaryColor, chapterFacts);
        mFilterable = filterable;
        setSubtitle(sectionTitle);
    }

    @Override
    public boolean isFilterable() {
        return mFilterable;
    }
}
