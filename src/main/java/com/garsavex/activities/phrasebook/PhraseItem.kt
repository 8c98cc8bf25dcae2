package com.garsavex.activities.phrasebook

/**
 * A phrase row: the phrase, its translation and transliteration, the audio file that speaks it,
 * and whether it is locked (sections beyond the free ones without Phrasebook Unlimited).
 */
data class PhraseItem(
        val phrase: String,
        val translation: String,
        val transliteration: String?,
        val filePath: String,
        val locked: Boolean,
        val sectionCommonName: String)
