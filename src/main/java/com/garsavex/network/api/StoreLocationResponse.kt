/*
 * Parses the reply to StoreLocationRequest. The SAX handler reads two attributes of the response
 * element into fields that callers can read but not set.
 */
package com.garsavex.network.api

import org.apache.http.HttpResponse
import org.xml.sax.Attributes

class StoreLocationResponse(request: StoreLocationRequest, response: HttpResponse?, exception: Exception?) : XMLResponse(request, response, exception) {

    var backgroundLocationDistance: Long = 0
        private set
    var backgroundLocationTime: Long = 0
        private set

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {

            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                // Elements other than response are skipped. If no response element arrives, both
                // fields keep their initial 0.
                if (localName != "response") {
                    return
                }

                // Each attribute is parsed with 0 passed as the fallback argument. A second
                // response element would overwrite the first one's values.
                backgroundLocationDistance = XMLResponse.parseLong(atts?.getValue("store_location_distance"), 0L)
                backgroundLocationTime = XMLResponse.parseLong(atts?.getValue("store_location_time"), 0L)
            }

        }
    }

}
