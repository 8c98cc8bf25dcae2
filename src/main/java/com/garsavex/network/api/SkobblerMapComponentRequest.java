/*
 * Describes a plain download of one map component file from an absolute url. Unlike the API
 * requests, it extends the base Request directly and adds no parameters or method name. Because
 * the url is handed straight to the base class, construction can throw MalformedURLException. The
 * reply is wrapped as binary data.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;

public class SkobblerMapComponentRequest extends Request<SkobblerMapComponentResponse> {

    /*-********************************************
     *                 Constants                  *
     **********************************************/

    private static final long serialVersionUID = -1148210573602756082L;

    /*-********************************************
     *               Constructors                 *
     **********************************************/

    public SkobblerMapComponentRequest(final String url) throws MalformedURLException {
        super(url);
    }

    /*-********************************************
     *                  Methods                   *
     **********************************************/

    @Override
    public SkobblerMapComponentResponse buildResponse(final HttpResponse response, final Exception exception) {
        // The response keeps this request together with the raw reply or the error.
        return new SkobblerMapComponentResponse(this, response, exception);
    }
}
