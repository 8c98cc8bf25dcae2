/*
 * Builds the trip optimisation API request for one day, named by its day separator UUID. The map
 * provider's detailed transport type is reduced to the coarse mode the API takes, and replies are
 * wrapped in OptimizeTripResponse.
 */
package com.garsavex.network.api

import android.content.Context

import com.garsavex.R
import com.garsavex.map.provider.MapProvider
import com.garsavex.models.Language

import java.util.UUID

import org.apache.http.HttpResponse

class OptimizeTripRequest(daySeparatorId: UUID,
                          transportType: MapProvider.TransportType,
                          context: Context,
                          language: Language) :
        APIRequest<OptimizeTripResponse>(context, language) {

    init {
        addQueryParams("day", daySeparatorId.toString())
        addQueryParams("transport_type", transportTypeToString(transportType))
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_tripcloud_optimize_trip
    }

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): OptimizeTripResponse {
        // A null response (the request could not be sent) reaches OptimizeTripResponse with the
        // exception.
        return OptimizeTripResponse(this, httpResponse, exception)
    }

    /**
     * This when is an expression with no else branch, so a new TransportType value stops
     * compilation until it is mapped here. CAR_FASTEST and CAR_SHORTEST both send car, so the
     * routing preference is not sent.
     */
    private fun transportTypeToString(transportType: MapProvider.TransportType): String {
        return when (transportType) {
            MapProvider.TransportType.CAR_SHORTEST,
            MapProvider.TransportType.CAR_FASTEST,
            MapProvider.TransportType.CAR_EFFICIENT -> "car"
            MapProvider.TransportType.BICYCLE_FASTEST,
            MapProvider.TransportType.BICYCLE_SHORTEST,
            MapProvider.TransportType.BICYCLE_QUIETEST -> "bicycle"
            MapProvider.TransportType.PEDESTRIAN -> "pedestrian"
        }
    }
}
