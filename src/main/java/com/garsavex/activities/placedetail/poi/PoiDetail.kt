package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Fact
import com.garsavex.models.GuideLocation
import com.garsavex.models.Review
import com.garsavex.models.ServerSideChapter
import com.garsavex.models.Texts

/**
 * What the POI detail page shows of a place, read from the guide database: the location, its
 * reviews (by creation date), its facts grouped by fact type id (in position order), its texts and
 * the web view chapter holding its encyclopedia article, if any.
 */
data class PoiDetail(
        val guideLocation: GuideLocation,
        val reviews: List<Review>,
        val factTypeToFactsMap: Map<Int, Set<Fact>>,
        val texts: Texts?,
        val wikiChapter: ServerSideChapter?)
