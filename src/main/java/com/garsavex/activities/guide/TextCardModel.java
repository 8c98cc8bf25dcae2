package com.garsavex.activities.guide;

/**
 * A row that shows a text; the tag tells the rows apart.
 */
public class TextCardModel {
    private final String mTag;
    private final String mText;

    public TextCardModel(String tag, String text) {
        mTag = tag;
        mText = text;
    }

    public String getTag() {
        return mTag;
    }

    public String getText() {
        return mText;
    }
}
