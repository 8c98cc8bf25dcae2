package com.garsavex.background.tasks

import com.garsavex.helpers.StorageHelper
import com.garsavex.helpers.TimedLogger
import com.garsavex.network.NetworkManager

import java.io.File
import java.util.Date

// Leaves file names unchanged; only gives the task a chance to abort.
internal class DownloadPhrasebookTaskFileRenamer(
        private val task: DownloadPhrasebookTask,
        private val lastModifiedDate: Date,
        private val logger: TimedLogger,
        private val networkManager: NetworkManager,
        private val phrasebookFilesRoot: File
) : StorageHelper.FileRenamer {

    /**
     * The kill check runs on every rename call, so a cancelled download can stop partway through
     * renaming.
     */
    override fun doRename(filePath: String): String {
        // Kill the task if required
        task.taskKillSwitch.killIfRequired()

        return filePath
    }

}
