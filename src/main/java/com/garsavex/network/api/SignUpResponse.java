/*
 * Wraps the sign-up reply with an empty content handler, so no element handling is added beyond
 * the base XMLResponse parsing.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SignUpResponse extends XMLResponse {
    protected SignUpResponse(SignUpRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {};
    }
}
