/*
 * Requests server diagnostics for the developer options. It adds no parameters of its own, uses
 * the constructor without a language, and hands the reply to DeveloperOptionsGetServerInfoResponse
 * for parsing.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

public class DeveloperOptionsGetServerInfoRequest extends APIRequest<DeveloperOptionsGetServerInfoResponse> {
    
    public DeveloperOptionsGetServerInfoRequest(Context context) {
        super(context);
    }
    
    @Override
    public DeveloperOptionsGetServerInfoResponse buildResponse(HttpResponse response, Exception exception) {
        return new DeveloperOptionsGetServerInfoResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options_get_server_info;
    }
}
