/*
 * Replaces the stored tours for one location in the guide's language. It first deletes every row
 * whose location_id and language match, then inserts each given tour. An SQLException from either
 * step reaches the caller. tours must be non-null, since the !! is only checked after the delete
 * has already run.
 */
package com.garsavex.activities.placedetail.poi

import com.j256.ormlite.stmt.DeleteBuilder
import com.garsavex.database.dao.TourDao
import com.garsavex.models.Guide
import com.garsavex.models.Tour
import java.sql.SQLException
import java.util.concurrent.Callable

internal class UpdateRelatedToursTask(private val dao: TourDao, private val locationId: Int, private val guide: Guide,
                                      private val tours: List<Tour>?) : Callable<Unit> {

    @Throws(SQLException::class)
    override fun call() {
        val builder: DeleteBuilder<Tour, Void> = dao.deleteBuilder()
        builder.where().eq("location_id", locationId).and().eq("language", guide.language)

        builder.delete()

        for (tour in tours!!) {
            dao.create(tour)
        }
    }

}
