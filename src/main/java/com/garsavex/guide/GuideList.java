package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.List;

/**
 * The guides a user holds ("my guides") and the other guides the server lists, with lookups by
 * guide id and in-app product id.
 */
public interface GuideList {

  long getUserId();

  List<GuideDataModel> getImmutableMyGuidesList();

  List<GuideDataModel> getImmutableOtherGuidesList();

  boolean isValue(int guideId);

  boolean isAccessible(int guideId, long userId);

  boolean isAcquired(int guideId, long userId);

  boolean isAccessible(String productId, long userId);

  boolean isDownloaded(int guideId, Language language);

  boolean isPurchased(int guideId, long userId);

  GuideDataModel getGuideDataModel(int guideId);
}
