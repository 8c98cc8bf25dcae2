/*
 * Builds the ticket lookup API request from an order number and verification code, plus a debug
 * processing flag. The reply is wrapped in GetTicketsResponse, which reads orderNumber back from
 * this request.
 */
package com.garsavex.network.api

import android.content.Context

import com.garsavex.R
import com.garsavex.models.Language

import org.apache.http.HttpResponse

/**
 * Calls the given Tripcloud API call to get tickets for given order number
 * and a verification code.
 */
class GetTicketsRequest(
    val orderNumber: String,
    verificationCode: String,
    context: Context,
    language: Language,
    debugForceProcessing: Boolean = false
) : APIRequest<GetTicketsResponse>(context, language) {

    init {
        addQueryParams("order_number", orderNumber)
        addQueryParams("verification_code", verificationCode)
        // The flag is sent as 1 or 0, not as true or false.
        addQueryParams("debug_force_processing_state", if (debugForceProcessing) 1 else 0)
    }

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): GetTicketsResponse {
        return GetTicketsResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_get_tickets
    }

}
