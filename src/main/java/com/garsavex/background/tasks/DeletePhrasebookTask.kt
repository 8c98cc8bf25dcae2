package com.garsavex.background.tasks

import android.content.Context

import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseHelper
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.StorageManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide

import java.io.File
import java.sql.SQLException

open class DeletePhrasebookTask(
        guide: Guide, context: Context) : AbstractGuideTask(guide, context) {

    override val taskType: IGuideTask.TaskType
        get() = IGuideTask.TaskType.PHRASEBOOK_DELETE

    /**
     * Any exception during deletion is logged and reported as failure rather than thrown. This
     * task is returned either way.
     */
    override fun performTaskWork(): AbstractGuideTask {
        val success: Boolean = try {
            deletePhrasebook()
            true
        } catch (ex: Exception) {
            TwLog.e(javaClass, "Could not delete phrasebook!", ex)
            false
        }

        setSuccess(success)
        return this
    }

    @Throws(SQLException::class)
    private fun deletePhrasebook() {
        // Get all other guides that have phrasebooks
        val helper: DatabaseHelper = DBHelperFactory.getHelper(DatabaseType.CORE)
        // This guide is excluded so that only files used by other guides are protected from
        // deletion.
        val otherGuideIds: List<Int> = helper.getCloudGuideLanguageDao().getDistinctGuideIds()
                .filter { it != mGuide.guideId }

        // Get all the audio files in use by the other guides
        val otherFileNames: MutableSet<String> = mutableSetOf()
        for (guideId in otherGuideIds) {
            val otherHelper: DatabaseHelper = DBHelperFactory.getHelper(guideId, DatabaseType.PHRASEBOOK)
            val otherEntries = otherHelper.getPhrasebookEntryDao().queryForAll()
            // Null or blank names are dropped because they name no file to keep.
            val otherFiles = otherEntries.mapNotNull { e -> if (e.fileName.isNullOrBlank()) null else e.fileName }.toSet()
            otherFileNames.addAll(otherFiles)
        }

        // Get all the audio files in use by this guide
        val phrasebookHelper: DatabaseHelper = DBHelperFactory.getHelper(mGuide.guideId, DatabaseType.PHRASEBOOK)
        // The entries must be read before the database is deleted below, since this guide's file
        // list comes from them.
        val guideEntries = phrasebookHelper.getPhrasebookEntryDao().queryForAll()
        val guideFiles = guideEntries.mapNotNull { e -> if (e.fileName.isNullOrBlank()) null else e.fileName }.toMutableSet()

        // Tell Guide Manager we have no phrasebook
        GuideManager.getInstance().updatePhrasebookDeleted(mGuide.guideId)

        // Delete the phrase book DB
        phrasebookHelper.deleteDatabase()

        // Delete all the files in use by this guide that aren't used by another guide
        val phrasebookFilesDir: File = StorageManager.getInstance().getPhrasebookFilesDir()
        // A file shared with any other guide is kept. A failed delete is only logged and does not
        // fail the task.
        guideFiles
                .filterNot { otherFileNames.contains(it) }
                .forEach {
                    TwLog.i(javaClass, "Deleting phrase audio file ${it}...")
                    val success: Boolean = File(phrasebookFilesDir, it).delete()
                    if (!success) {
                        TwLog.w(javaClass, "Failed to delete phrase audio file ${it}!")
                    }
                }
    }

}
