package com.garsavex.activities.guide;

import com.garsavex.guide.GuideDataModel;

/**
 * A guide card of the guide list. Two cards are the same when they show the same guide.
 */
public class GuideCardModel implements GuideGridCardModel {
    private final GuideDataModel mGuideDataModel;

    public GuideCardModel(GuideDataModel guideDataModel) {
        mGuideDataModel = guideDataModel;
    }

    public GuideDataModel getGuideDataModel() {
        return mGuideDataModel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GuideCardModel && ((GuideCardModel) o).mGuideDataModel.getGuideId() == mGuideDataModel.getGuideId();
    }

    @Override
    public int hashCode() {
        return mGuideDataModel.getGuideId();
    }
}
