/*
 * Parses the reply to a device deactivation with an anonymous SAX handler that overrides nothing,
 * so only XMLResponse's own handling applies.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class DeactivateDeviceResponse extends XMLResponse {
    
    protected DeactivateDeviceResponse(DeactivateDeviceRequest request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
    
    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            
            // only the base handler's parsing is needed
        };
    }
}
