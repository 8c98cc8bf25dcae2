/*
 * Deletes a guide in three steps: runs DeleteGuideTask, removes the matching cloud guide row from
 * the core database, then syncs the user's guides down through GuideManager. Returns false if the
 * task or the row delete fails, and syncs only after both succeed.
 */
package com.garsavex.activities.welcome

import com.garsavex.activities.guide.AbstractGuideGridFragment
import com.garsavex.background.tasks.DeleteGuideTask
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.TwLog
import com.garsavex.models.Guide

@Throws(Exception::class)
suspend fun WelcomeAccountFragment.deleteGuideSuccess(dataModel: GuideDataModel): Boolean {
    val task = DeleteGuideTask(dataModel.getTransientGuide() as Guide, applicationContext)
    task.performTaskWork()

    if (!task.isSuccess) {
        return false
    }

    try {
        val dbHelper = DBHelperFactory.getHelper(DatabaseType.CORE)

        val deleteBuilder = dbHelper!!.cloudGuideDao.deleteBuilder()
        // Matches on both guideId and linkedUserId, so only rows for this guide and this linked
        // user are removed.
        deleteBuilder.where().eq("guideId", dataModel.guideId).and().eq("linkedUserId", dataModel.linkedUserId)
        deleteBuilder.delete()
    } catch (e: Exception) {
        TwLog.e(AbstractGuideGridFragment::class.java, "Failed to remove guide row!", e)
        return false
    }

    val manager = GuideManager.getInstance()
    manager.syncDown(dataModel.linkedUserId, true, language)
    val guides = manager.currentGuideList
    guides.isAccessible(dataModel.guideId, dataModel.linkedUserId)

    return true
}
