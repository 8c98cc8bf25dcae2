/*
 * Request for one location's image details. The location id goes out as the location_id query
 * parameter, and the reply is handed to GetImageInfoResponse for parsing.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

import org.apache.http.HttpResponse;

public class GetImageInfoRequest extends APIRequest<GetImageInfoResponse> {
    public GetImageInfoRequest(int locationId, Context context) {
        super(context);
        addQueryParams("location_id", locationId);
    }

    @Override
    public GetImageInfoResponse buildResponse(HttpResponse result, Exception e) {
        // The exception from the call, if any, is passed into the response so the response carries
        // the failure.
        return new GetImageInfoResponse(this, result, e);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_image_info;
    }
}
