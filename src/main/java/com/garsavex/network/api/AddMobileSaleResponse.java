/*
 * Parses the add-mobile-sale reply, reading the new sale id and any linked user from the
 * attributes of the "response" element.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class AddMobileSaleResponse extends XMLResponse {

    private long mMobileSaleId;
    private long mLinkedUserId;
    private String mLinkedUserEmail;

    public AddMobileSaleResponse(APIRequest<AddMobileSaleResponse> apiRequest, HttpResponse result, Exception exception) {
        super(apiRequest, result, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes)
                    throws SAXException {
                // Other elements are ignored. Both ids pass 0 to parseLong as the fallback, and
                // the email stays null when absent, since SAX Attributes.getValue returns null for
                // a missing name.
                if (!ELEMENT_RESPONSE.equals(localName)) {
                    return;
                }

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
