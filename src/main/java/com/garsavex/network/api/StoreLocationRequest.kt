/*
 * Reports a device location to the API. The constructor copies latitude, longitude and accuracy
 * into query parameters and adds the provider name when it is recognised. Unlike the other
 * requests, no language is passed to the superclass.
 */
package com.garsavex.network.api

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.garsavex.R
import org.apache.http.HttpResponse

/**
 * Update and store location.
 * @param location [android.location.Location] object
 */
class StoreLocationRequest(location: Location, context: Context) : APIRequest<StoreLocationResponse>(context) {

    init {
        addQueryParams("latitude", location.latitude)
        addQueryParams("longitude", location.longitude)
        addQueryParams("accuracy", location.accuracy)
        // A null or unrecognised provider string makes providerName return null, and the provider
        // parameter is then left out.
        val provider = providerName(location.provider)
        if (provider != null) {
            addQueryParams("provider", provider)
        }
    }

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): StoreLocationResponse {
        return StoreLocationResponse(this, httpResponse, exception)
    }

    /**
     * Maps the four LocationManager provider constants to the names sent to the server. Any other
     * value, including null, gives null.
     */
    private fun providerName(provider: String?): String? {
        when (provider) {
            LocationManager.GPS_PROVIDER -> return "gps"
            LocationManager.NETWORK_PROVIDER -> return "network"
            LocationManager.PASSIVE_PROVIDER -> return "passive"
            LocationManager.FUSED_PROVIDER -> return "fused"
            else -> return null
        }
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_store_location
}
