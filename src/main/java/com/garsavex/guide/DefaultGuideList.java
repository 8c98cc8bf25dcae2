/*
 * Holds one user's guides split into their own and other guides, and answers per-guide status
 * questions by looking a guide up by id or product id and passing the question to that
 * GuideDataModel. Every query returns false when the id is not in its map, so an unknown id never
 * throws. The two lists are copied and wrapped unmodifiable at construction. Both maps are kept as
 * passed, so a caller that later changes a map changes what the lookups see.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DefaultGuideList implements GuideList {
  private final long mUserId;
  private final Map<String, GuideDataModel> mProductIdToGuideMap;
  private final Map<Integer, GuideDataModel> mGuideIdToGuideMap;

  private final List<GuideDataModel> mOtherGuides;
  private final List<GuideDataModel> mMyGuides;

  public DefaultGuideList(long userId, List<GuideDataModel> otherGuides, List<GuideDataModel> myGuides,
                          Map<Integer, GuideDataModel> guideIdToGuideMap, Map<String, GuideDataModel> productIdToGuideMap) {
    mUserId = userId;
    mProductIdToGuideMap = productIdToGuideMap;
    mGuideIdToGuideMap = guideIdToGuideMap;
    // Copying before wrapping means later edits to the caller's lists do not show through the
    // returned views.
    mOtherGuides = Collections.unmodifiableList(new ArrayList<>(otherGuides));
    mMyGuides = Collections.unmodifiableList(new ArrayList<>(myGuides));
  }

  @Override
  public long getUserId() {
    return mUserId;
  }

  @Override
  public List<GuideDataModel> getImmutableMyGuidesList() {
    return mMyGuides;
  }

  @Override
  public List<GuideDataModel> getImmutableOtherGuidesList() {
    return mOtherGuides;
  }

  @Override
  public boolean isValue(int guideId) {
    GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
    return guide != null && guide.isValue();
  }

  @Override
  public boolean isAccessible(int guideId, long userId) {
    GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
    return guide != null && guide.isAccessible(userId);
  }

  @Override
  public boolean isAcquired(int guideId, long userId) {
    GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
    return guide != null && guide.isAcquired(userId);
  }

  @Override
  public boolean isAccessible(String productId, long userId) {
    GuideDataModel guide = mProductIdToGuideMap.get(productId);
    return guide != null && guide.isAccessible(userId);
  }

  @Override
  public boolean isDownloaded(int guideId, Language language) {
    GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
    // A guide downloaded in one language reads as not downloaded when asked about any other
    // language.
    return guide != null && guide.getLanguage() == language && guide.isDownloaded();
  }

  @Override
  public boolean isPurchased(int guideId, long userId) {
    GuideDataModel guide = mGuideIdToGuideMap.get(guideId);
    // Stricter than isAccessible: the guide must be flagged isValue and linked to exactly this
    // userId, so a guide linked to user 0 does not count as purchased by user 5.
    return guide != null && guide.isValue() && guide.getLinkedUserId() == userId;
  }

  @Override
  public GuideDataModel getGuideDataModel(int guideId) {
    return mGuideIdToGuideMap.get(guideId);
  }

  @Override
  public String toString() {
    return "DefaultGuideList{" +
        "mMyGuides=" + mMyGuides +
        ", mOtherGuides=" + mOtherGuides +
        '}';
  }
}
