package com.garsavex.network.api

import android.content.Context

import com.garsavex.R
import com.garsavex.models.Language

import org.apache.http.HttpResponse

/**
 * Call this endpoint in order to obtain a list of the most relevant [Tour]s
 * for the given locations.
 *
 * @param locationIds One or more IDs of a locations, for which the tours are obtained.
 */
class RelatedToursRequest(
    val locationIds: List<Int>,
    context: Context,
    language: Language
) : APIRequest<RelatedToursResponse>(context, language) {

    init {
        // IDs are sent comma-separated, so [12, 34] becomes "12,34". An empty list sends an empty
        // string.
        addQueryParams("location_ids", locationIds.joinToString(","))
    }

    override fun buildResponse(
            httpResponse: HttpResponse?,
            exception: Exception?
	): RelatedToursResponse {
        // locationIds is passed on because the response falls back to its first entry when a tour
        // has no matched locations.
        return RelatedToursResponse(
            locationIds,
            this,
            httpResponse,
            exception
        )
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_get_related_tours
    }
}
