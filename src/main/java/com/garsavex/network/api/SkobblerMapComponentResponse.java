/*
 * Wraps the reply to a map component request as a binary response, passing the request, the HTTP
 * response and any error straight to BinaryResponse.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

/**
 * Response for a {@link SkobblerMapComponentRequest}.
 */
public class SkobblerMapComponentResponse extends BinaryResponse {

    /*-********************************************
     *               Constructors                 *
     **********************************************/

    protected SkobblerMapComponentResponse(SkobblerMapComponentRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
}
