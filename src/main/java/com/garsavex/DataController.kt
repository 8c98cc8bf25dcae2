package com.garsavex

import com.garsavex.account.UserAccountManager
import com.garsavex.background.tasks.DeleteGuideTask
import com.garsavex.database.DBHelperFactory
import com.garsavex.database.DatabaseType
import com.garsavex.guide.GuideDataModel
import com.garsavex.guide.GuideManager
import com.garsavex.helpers.LanguageManager
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.ioContext
import com.garsavex.models.Guide

import kotlinx.coroutines.experimental.withContext

/**
 * App-wide data: the user preferences and the guide that is open.
 */
class DataController private constructor() {

    /**
     * The guide that is open, or null.
     */
    @Volatile
    var currentGuide: Guide? = null

    /**
     * The initialised preferences singleton.
     */
    val userSharedPreferences: UserSharedPreferences
        get() = UserSharedPreferences.get()

    /**
     * Deletes the downloaded data of the guides off the calling thread. With removeHeldGuides the
     * guides' rows are removed too, so they are held again only after the next sync with the
     * server. Throws when a guide could not be deleted.
     */
    @Throws(Exception::class)
    suspend fun deletePurchasedGuideAsync(guides: List<GuideDataModel>, removeHeldGuides: Boolean) {
        withContext(ioContext) {
            val context = AppState.getInstance().applicationContext
            for (model in guides) {
                val guide: Guide = model.transientGuide
                        ?: throw IllegalArgumentException("No guide for ${model.guideId}")
                if (currentGuide?.guideId == model.guideId) {
                    currentGuide = null
                }
                val task = DeleteGuideTask(guide, context)
                task.performTaskWork()
                if (!task.isSuccess) {
                    throw IllegalStateException("Could not delete guide ${model.guideId}")
                }
                if (removeHeldGuides) {
                    val deleteBuilder = DBHelperFactory.getHelper(DatabaseType.CORE)!!.cloudGuideDao.deleteBuilder()
                    deleteBuilder.where().eq("guideId", model.guideId).and().eq("linkedUserId", model.linkedUserId)
                    deleteBuilder.delete()
                }
            }
            GuideManager.getInstance().syncDown(UserAccountManager.getInstance().signedInUserId, true,
                    LanguageManager.getInstance().appLanguage)
        }
    }

    companion object {
        private val INSTANCE = DataController()

        @JvmStatic
        fun getInstance(): DataController = INSTANCE
    }
}
