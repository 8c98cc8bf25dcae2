package com.garsavex.network;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

/**
 * Performs a request that can return text data.
 */
public class TextRequest extends Request<TextResponse> {

    /**
     * Create a new text request to the given url.
     * @param url The URL to call.
     * @throws MalformedURLException In case the url is malformed.
     */
    public TextRequest(final String url) throws MalformedURLException {
        super(url);
    }

    @Override
    public TextResponse buildResponse(HttpResponse httpResponse, Exception networkException) {
        // The network exception is handed to TextResponse along with the HTTP response, and the
        // body is read in that constructor.
        return new TextResponse(this, httpResponse, networkException);
    }
}
