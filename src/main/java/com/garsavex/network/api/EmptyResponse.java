/*
 * Response for calls whose body is not needed: parse does nothing, so only the state kept by
 * APIResponse remains.
 */
package com.garsavex.network.api;

import org.apache.http.HttpResponse;

public class EmptyResponse extends APIResponse {
    
    protected EmptyResponse(APIRequest<EmptyResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }
    
    @Override
    public void parse() {
    }
}
