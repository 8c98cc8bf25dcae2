/*
 * Holds the reply to a developer-options action. Its SAX handler overrides nothing, so only what
 * XMLResponse reads itself is available. The class is marked Serializable with a fixed
 * serialVersionUID.
 */
package com.garsavex.network.api;

import java.io.Serializable;

import org.apache.http.HttpResponse;

public class DeveloperOptionsResponse extends XMLResponse implements Serializable {
    
    private static final long serialVersionUID = -4402528781777359553L;
    
    protected DeveloperOptionsResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
    
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        
        };
    }
}
