/*
 * Requests the signed-in user's data using only what the base request supplies, adding no
 * parameters of its own, and builds a GetUserDataResponse from the reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetUserDataRequest extends APIRequest<GetUserDataResponse> {
	public GetUserDataRequest(Context context, Language appLanguage) {
		super(context, appLanguage);
	}
	
	@Override
	public GetUserDataResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new GetUserDataResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_get_user_data;
	}
}
