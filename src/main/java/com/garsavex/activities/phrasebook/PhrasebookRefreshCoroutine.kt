package com.garsavex.activities.phrasebook

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.PhrasebookEntry
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import java.io.File
import java.sql.SQLException
import java.util.LinkedHashMap

/**
 * Reads the guide's phrases in the app language from the phrasebook database and groups them by
 * target language and section (in position order). Sections past the free ones are locked until
 * Phrasebook Unlimited is bought; the upgrade row leads each locked section and the container
 * upsell row leads the first section. The result is shown on the UI thread by [showPhraseSections].
 */
internal fun PhrasebookActivity.refreshCoroutine(firstLoad: Boolean) {
    val entries: List<PhrasebookEntry> = try {
        DBHelperFactory.getHelper(guide.guideId, DatabaseType.PHRASEBOOK).phrasebookEntryDao.getForLanguage(language)
    } catch (e: SQLException) {
        TwLog.e(PhrasebookActivity::class.java, "Failed loading phrases of guide ${guide.guideId}", e)
        emptyList()
    }
    val filesDir = StorageManager.getInstance().phrasebookFilesDir
    val lockPaidSections = phrasebookPurchaseEnabled && !isPhrasebookUnlimitedPurchased()

    val languageMap = LinkedHashMap<String, LinkedHashMap<DataKey, List<Any>>>()
    entries.groupBy { it.targetLanguage ?: "" }.forEach { (targetLanguage, phrases) ->
        val sections = LinkedHashMap<DataKey, List<Any>>()
        phrases.groupBy { it.sectionName ?: "" }.entries.forEachIndexed { index, (sectionName, sectionPhrases) ->
            val locked = lockPaidSections && index !in PhrasebookActivity.FREE_SECTION_INDEXES
            val rows = mutableListOf<Any>()
            if (index == 0) {
                containerUpsellItem?.let { rows += it }
            }
            if (locked) {
                upgradeItem?.let { rows += it }
            }
            sectionPhrases.forEach { entry ->
                rows += PhraseItem(entry.phrase ?: "", entry.translation ?: "", entry.transliteration,
                        File(filesDir, entry.fileName ?: "").absolutePath, locked, entry.sectionCommonName ?: "")
            }
            sections[DataKey(index, sectionName, sectionPhrases.first().sectionCommonName)] = rows
        }
        languageMap[targetLanguage] = sections
    }

    launch(UI) {
        targetLanguageToPhraseSections = languageMap
        showPhraseSections(languageMap, firstLoad)
    }
}
