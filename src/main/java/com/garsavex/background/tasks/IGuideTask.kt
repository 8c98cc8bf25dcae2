package com.garsavex.background.tasks

/**
 * A unit of guide work (download, install, delete ...) that a service runs on a background thread.
 */
interface IGuideTask : Runnable {

    val taskType: TaskType

    val guideId: Int

    val isSuccess: Boolean

    val isCanceled: Boolean

    /**
     * Progress in percent.
     */
    val progress: Int

    enum class TaskType {
        GUIDE_DOWNLOAD_INSTALL,
        GUIDE_DELETE,
        FACILITIES_DOWNLOAD_INSTALL,
        MAP_DOWNLOAD_INSTALL,
        MAP_DELETE,
        IMAGES_DOWNLOAD,
        PHRASEBOOK_DOWNLOAD,
        PHRASEBOOK_DELETE
    }
}
