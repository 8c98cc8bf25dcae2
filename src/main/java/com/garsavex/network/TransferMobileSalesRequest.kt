package com.garsavex.network

import android.content.Context

import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.api.APIRequest

import org.apache.http.HttpResponse

/**
 * Calls the partner tc migration_transfer_mobile_sales function which transfers all guests
 * and sales done on mobile from one partner id to another.
 */
class TransferMobileSalesRequest : APIRequest<TransferMobileSalesResponse> {
    constructor(
        context: Context,
        language: Language,
        fromUaHash: String,
        fromPartnerId: Int
    ) : super(context, language) {
        // Only the source side of the transfer is sent: the ua hash and the partner id. This
        // constructor takes no target partner id.
        addQueryParams("from_ua_hash", fromUaHash)
        addQueryParams("from_partner_id", fromPartnerId)
    }

    override fun buildResponse(
            httpResponse: HttpResponse?,
            exception: Exception?
	): TransferMobileSalesResponse {
        // The response reads the count_transferred attribute from the reply.
        return TransferMobileSalesResponse(
            this,
            httpResponse,
            exception
        )
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_tripcloud_transfer_mobile_sales
    }
}
