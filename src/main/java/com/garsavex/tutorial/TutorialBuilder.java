package com.garsavex.tutorial;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a {@link Tutorial}: {@code TutorialBuilder.with(id).setMessageResId(..)...build()}.
 */
public final class TutorialBuilder {

    private final String mId;
    private int mMessageResId;
    private int mDismissButtonLabelResId;
    private boolean mDismissOnTapAnywhere;
    private int mTotalMaxDisplayCount;
    private final List<TutorialDisplayCondition> mDisplayConditions = new ArrayList<>();

    private TutorialBuilder(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Tutorial id must not be empty!");
        }
        mId = id;
    }

    public static TutorialBuilder with(String id) {
        return new TutorialBuilder(id);
    }

    public TutorialBuilder setMessageResId(int messageResId) {
        mMessageResId = messageResId;
        return this;
    }

    public TutorialBuilder setDismissButtonLabelResId(int dismissButtonLabelResId) {
        mDismissButtonLabelResId = dismissButtonLabelResId;
        return this;
    }

    public TutorialBuilder setDismissOnTapAnywhere(boolean dismissOnTapAnywhere) {
        mDismissOnTapAnywhere = dismissOnTapAnywhere;
        return this;
    }

    /** How often the tutorial may be shown in total; 0 means no limit. */
    public TutorialBuilder setTotalMaxDisplayCount(int totalMaxDisplayCount) {
        mTotalMaxDisplayCount = totalMaxDisplayCount;
        return this;
    }

    public TutorialBuilder addDisplayCondition(TutorialDisplayCondition condition) {
        if (condition != null) {
            mDisplayConditions.add(condition);
        }
        return this;
    }

    public Tutorial build() {
        return new Tutorial(mId, mMessageResId, mDismissButtonLabelResId, mDismissOnTapAnywhere,
                mTotalMaxDisplayCount, mDisplayConditions);
    }
}
