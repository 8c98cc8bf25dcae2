/*
 * Asks the API to undo a trip optimisation for one day of a trip, identified by its day
 * separator's UUID.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import org.apache.http.HttpResponse
import java.util.UUID

class UndoTripOptimizationRequest(daySeparatorId: UUID, context: Context, language: Language) : APIRequest<UndoTripOptimizationResponse>(context, language) {

    init {
        // The UUID is sent in its standard string form, for example
        // 123e4567-e89b-12d3-a456-426614174000.
        addQueryParams("day", daySeparatorId.toString())
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_tripcloud_optimize_trip_undo

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): UndoTripOptimizationResponse {
        return UndoTripOptimizationResponse(this, httpResponse, exception)
    }
}
