/*
 * Reads the XML reply of the mobile sales transfer call with a SAX handler. It keeps the count
 * from the response element, and only this class can set that count.
 */
package com.garsavex.network

import com.garsavex.network.api.XMLResponse

import org.apache.http.HttpResponse
import org.xml.sax.Attributes

/**
 * <response count_transferred="9" />
 */
class TransferMobileSalesResponse(
    request: TransferMobileSalesRequest,
    response: HttpResponse?,
    exception: Exception?
) : XMLResponse(request, response, exception) {
    var transferredCount = 0
        private set

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {

            override fun doStartElement(
                uri: String?,
                localName: String?,
                qName: String?,
                atts: Attributes?
            ) {

                // A missing or non-numeric count_transferred gives 0, so a zero count looks the
                // same as a malformed reply.
                when (localName) {
                    "response" -> transferredCount = atts?.getValue("count_transferred")?.toIntOrNull() ?: 0
                }
            }
        }
    }
}
