package com.garsavex.tutorial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tutorial hint: its id (the key of its display counts), message, dismiss label, whether a tap
 * anywhere dismisses it, how often it may be shown in total (0 = no limit) and further display
 * conditions. Built with {@link TutorialBuilder}.
 */
public final class Tutorial {

    private final String mId;
    private final int mMessageResId;
    private final int mDismissButtonLabelResId;
    private final boolean mDismissOnTapAnywhere;
    private final int mMaxDisplaysAllowed;
    private final List<TutorialDisplayCondition> mDisplayConditions;

    Tutorial(String id, int messageResId, int dismissButtonLabelResId, boolean dismissOnTapAnywhere,
             int maxDisplaysAllowed, List<TutorialDisplayCondition> displayConditions) {
        mId = id;
        mMessageResId = messageResId;
        mDismissButtonLabelResId = dismissButtonLabelResId;
        mDismissOnTapAnywhere = dismissOnTapAnywhere;
        mMaxDisplaysAllowed = maxDisplaysAllowed;
        mDisplayConditions = Collections.unmodifiableList(new ArrayList<>(displayConditions));
    }

    public String getId() {
        return mId;
    }

    public int getMessageResId() {
        return mMessageResId;
    }

    public int getDismissButtonLabelResId() {
        return mDismissButtonLabelResId;
    }

    public boolean isDismissOnTapAnywhere() {
        return mDismissOnTapAnywhere;
    }

    public int getMaxDisplaysAllowed() {
        return mMaxDisplaysAllowed;
    }

    public List<TutorialDisplayCondition> getDisplayConditions() {
        return mDisplayConditions;
    }

    @Override
    public String toString() {
        return "Tutorial{id=" + mId + ", maxDisplays=" + mMaxDisplaysAllowed + ", conditions=" + mDisplayConditions + "}";
    }
}
