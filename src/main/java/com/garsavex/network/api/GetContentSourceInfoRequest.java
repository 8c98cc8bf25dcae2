/*
 * Requests the title and description of one content source within a guide. Both ids are sent as
 * query parameters, and the reply goes to GetContentSourceInfoResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetContentSourceInfoRequest extends APIRequest<GetContentSourceInfoResponse> {
    
    public GetContentSourceInfoRequest(int contentSourceId, int guideId, Context context, Language language) {
        super(context, language);
        addQueryParams("content_source_id", contentSourceId);
        addQueryParams("guide_id", guideId);
        
    }
    
    @Override
    public GetContentSourceInfoResponse buildResponse(HttpResponse response, Exception exception) {
        return new GetContentSourceInfoResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_content_source_info;
    }
}
