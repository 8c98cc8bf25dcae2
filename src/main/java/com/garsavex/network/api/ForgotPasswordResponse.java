/*
 * Parses the password-reset reply with a handler that ignores every element, so no fields are
 * taken from the body.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ForgotPasswordResponse extends XMLResponse {
    
    protected ForgotPasswordResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            
            // The empty override also keeps the base doStartElement from running, since super is
            // not called.
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            }
        };
    }
}
