/*
 * Parses the ticket lookup XML with a SAX handler. Each ticket element becomes a Ticket in
 * tickets, tagged with the order number copied from the request, and its expiry date is turned
 * into epoch milliseconds.
 */
package com.garsavex.network.api

import android.annotation.SuppressLint

import com.garsavex.activities.tickets.Ticket

import java.text.SimpleDateFormat

import org.apache.http.HttpResponse
import org.xml.sax.Attributes

/**
 * An example response XML document is as follows:
 *
 * ```xml
 * <?xml version="1.0" encoding="utf-8"?>
 * <tickets order_number="75523">
 *   <tickets>
 *     <ticket barcode="100000271votha6" product_name="adult" expiry_date="2017-12-31"
 *             barcode_png="BASE64_ENCODED_IMAGE" />
 *   </tickets>
 * </tickets>
 * ```
 */
class GetTicketsResponse(request: GetTicketsRequest,
                         httpResponse: HttpResponse?,
                         exception: Exception?) : XMLResponse(request, httpResponse, exception) {

    /**
     * Exposed as read-only, but it holds a mutable list that the handler casts back to add tickets
     * in document order.
     */
    val tickets: List<Ticket> = mutableListOf()
    val orderNumber: String = request.orderNumber

    /**
     * SimpleDateFormat is not thread-safe, so each response owns its own instance.
     */
    @SuppressLint("SimpleDateFormat")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {
            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                when (localName) {
                    "ticket" -> {
                        // No time zone is set, so parsing uses the device default zone: 2017-12-31
                        // becomes local midnight of that day. A malformed date throws
                        // ParseException out of the handler.
                        val timestamp = dateFormat.parse(parseString("expiry_date", atts)).time
                        (tickets as MutableList<Ticket>).add(Ticket(
                            code = parseString("barcode", atts),
                            orderNumber = orderNumber,
                            productName = parseString("product_name", atts),
                            expiryDate = timestamp,
                            // This is base64 representation of barcode PNG.
                            codeImagePath = parseString("barcode_png", atts)
                        ))
                    }
                }
            }
        }
    }
}
