/*
 * Uses an empty SAX handler, so elements in the response body are not read into any fields.
 */
package com.garsavex.network.api

import org.apache.http.HttpResponse

class StoreConsentResponse(request: APIRequest<StoreConsentResponse>, httpResponse: HttpResponse?, exception: Exception?) : XMLResponse(request, httpResponse, exception) {

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {}
    }

}
