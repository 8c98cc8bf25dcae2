/*
 * Passes its four arguments, in the same order, to the fragment's loadGuides and returns that
 * guide list unchanged.
 */
package com.garsavex.activities.welcome

import com.garsavex.guide.GuideDataModel

private suspend fun WelcomeAccountFragment.repaintGuides(
    lastOpenedGuideIds: List<Int>,
    userId: Long,
    language: String,
    singleGuideId: Int
): List<GuideDataModel> = loadGuides(lastOpenedGuideIds, userId, language, singleGuideId)
