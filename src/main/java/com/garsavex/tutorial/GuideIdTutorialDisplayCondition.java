package com.garsavex.tutorial;

/**
 * Limits how often a tutorial is shown within one guide.
 */
public final class GuideIdTutorialDisplayCondition implements TutorialDisplayCondition {

    private final int mGuideId;
    private final int mMaxDisplayCount;

    public GuideIdTutorialDisplayCondition(int guideId, int maxDisplayCount) {
        mGuideId = guideId;
        mMaxDisplayCount = maxDisplayCount;
    }

    @Override
    public String getDisplayCountKey(Tutorial tutorial) {
        return tutorial.getId() + "_GUIDE_" + mGuideId;
    }

    @Override
    public int getMaxDisplayCount() {
        return mMaxDisplayCount;
    }

    @Override
    public String toString() {
        return "GuideIdTutorialDisplayCondition{guideId=" + mGuideId + ", max=" + mMaxDisplayCount + "}";
    }
}
