/*
 * Sends the user's privacy consent choices as a POST form instead of query parameters. buildMethod
 * splits the consents into granted and revoked id lists and signs them with an hmac parameter. The
 * response is wrapped in StoreConsentResponse.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.activities.privacy.PrivacyConsent
import com.garsavex.api.ApiManager
import com.garsavex.helpers.StringUtils
import com.garsavex.models.Language
import com.garsavex.network.HttpPostFormRequestBuilder
import org.apache.http.HttpResponse
import org.apache.http.client.methods.HttpUriRequest
import java.security.NoSuchAlgorithmException

class StoreConsentRequest(private val consents: Collection<PrivacyConsent>, context: Context, language: Language) : APIRequest<StoreConsentResponse>(context, language) {

    override fun buildMethod(): HttpUriRequest {
        val _baseUrl = build()

        val requestBuilder = HttpPostFormRequestBuilder(_baseUrl)

        // For example, consents with ids 1 and 3 granted and id 2 revoked give grant "1,3" and
        // revoke "2". If either group is empty, its parameter is sent as an empty string. The
        // order follows the collection's iteration order.
        val granted = consents.filter { it.granted }.joinToString(",") { it.type.id.toString() }
        requestBuilder.addParameter("grant", granted)

        val revoked = consents.filter { !it.granted }.joinToString(",") { it.type.id.toString() }
        requestBuilder.addParameter("revoke", revoked)

        // The hmac input is this exact concatenation. The same granted and revoked strings that
        // are sent are also hashed, so reordering any piece changes the digest.
        val ass = StringBuilder(ApiManager.getInstance().ass)
                .append(queryParams["ua_hash"])
                .append(queryParams["app_identifier"])
                .append(queryParams["market_id"])
                .append(queryParams["app_version"])
                .append(granted)
                .append(revoked)

        // The checked NoSuchAlgorithmException is rethrown as an unchecked IllegalStateException,
        // so buildMethod fails outright instead of sending the form without an hmac.
        try  {
            val hmac = StringUtils.sha256_base64(ass.toString())
            requestBuilder.addParameter("hmac", hmac)
        } catch (e: NoSuchAlgorithmException) {
            throw IllegalStateException("Could not generate hmac!", e)
        }

        return requestBuilder.build()
    }

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): StoreConsentResponse {
        return StoreConsentResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_store_consent
}
