package com.garsavex.activities.placedetail.poi

import com.garsavex.models.ServerSideChapter

/**
 * The contact row linking the encyclopedia article chapter of a place.
 */
data class WikiContactItem(val wikiChapter: ServerSideChapter) : ContactItem
