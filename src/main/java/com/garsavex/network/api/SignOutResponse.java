package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class SignOutResponse extends XMLResponse {

    /**
     * Creates a new {@link SignOutResponse}.
     *
     * @param request   The original {@link SignOutRequest} which is fulfilled at least partially by this
     *                  response object.
     * @param response  The actual {@link org.apache.http.HttpResponse} which was returned by the server.
     * @param exception If such error occurred during the request/response process.
     */
    protected SignOutResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        // The empty handler parses the reply without extracting any elements, so only what the
        // base response records is available.
        return new SAXContentHandler() {};
    }
}
