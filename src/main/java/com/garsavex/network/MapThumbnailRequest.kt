/*
 * Builds an image request for a map thumbnail at a coordinate. The position goes as a
 * "latitude/longitude" path string, the flag picks the double-size or normal thumbnail format, and
 * replies are wrapped as ImageResponse.
 */
package com.garsavex.network

import android.content.Context

import com.garsavex.R
import com.garsavex.network.api.ImageFormat
import com.garsavex.network.api.ImageRequest
import com.garsavex.network.api.ImageResponse

import org.apache.http.HttpResponse

/**
 * Call this endpoint in order to obtain a Map thumbnail image for given geographical position.
 */
class MapThumbnailRequest(
    context: Context,
    latitude: Double,
    longitude: Double,
    doubleSize: Boolean
) : ImageRequest(
        context,
        "$latitude/$longitude",
        if (doubleSize) ImageFormat.MAP_THUMB_DOUBLE else ImageFormat.MAP_THUMB
    ) {

    /**
     * Passes the exception through with the HTTP response, so a failed call still yields an
     * ImageResponse.
     */
    override fun buildResponse(
            httpResponse: HttpResponse?,
            exception: Exception?
	): ImageResponse {
        return ImageResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_map_thumbnail
    }
}
