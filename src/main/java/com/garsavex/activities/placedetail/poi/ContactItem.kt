package com.garsavex.activities.placedetail.poi

/**
 * A row of the contact section of a place: a fact to act on or a linked article.
 */
interface ContactItem
