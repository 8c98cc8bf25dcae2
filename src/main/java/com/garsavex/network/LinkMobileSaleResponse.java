/*
 * Parses the XML reply to the link request, reading the sale id, the linked user id and the linked
 * user email from the attributes of the response element.
 */
package com.garsavex.network;

import com.garsavex.network.api.XMLResponse;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LinkMobileSaleResponse extends XMLResponse {
    private long mMobileSaleId;
    private long mLinkedUserId;

    private String mLinkedUserEmail;

    protected LinkMobileSaleResponse(LinkMobileSaleRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes)
                    throws SAXException {
                // Every other element is ignored. If no response element arrives, the ids stay 0
                // and the email stays null, and a repeated response element overwrites earlier
                // values.
                if (!"response".equals(localName))
                    return;

                // Passing 0 as the fallback matches the 0 the getters return when nothing was
                // parsed.
                mMobileSaleId = parseLong(attributes.getValue("mobile_sale_id"), 0);
                mLinkedUserId = parseLong(attributes.getValue("linked_user_id"), 0);
                mLinkedUserEmail = attributes.getValue("linked_user_email");
            }
        };
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }
}
