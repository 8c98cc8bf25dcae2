package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import org.apache.http.HttpResponse

/**
 * Requests an email change to the given new email address
 *
 * @param language The language to send the request with
 */
class SendEmailChangeEmailRequest(email: String, language: Language, context: Context) : APIRequest<SendEmailChangeEmailResponse>(context, language) {

    init {
        // The new address travels as a query parameter; nothing else identifies the change here.
        addQueryParams("new_email", email)
    }

    override fun buildResponse(httpResponse: HttpResponse?, exception: Exception?): SendEmailChangeEmailResponse {
        // Called even when the request failed, so the response may get a null HTTP response plus
        // the exception.
        return SendEmailChangeEmailResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int = R.string.network_api_user_mgmt_send_email_change_email
}
