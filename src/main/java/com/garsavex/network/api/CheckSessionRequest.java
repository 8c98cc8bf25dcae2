/*
 * Requests the session-check API method, whose name comes from a string resource, and builds a
 * CheckSessionResponse for the result.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class CheckSessionRequest extends APIRequest<CheckSessionResponse> {

	public CheckSessionRequest(final Context context, final Language language) {
		super(context, language);
	}

	@Override
	public CheckSessionResponse buildResponse(final HttpResponse httpRresponse, final Exception ex) {
		return new CheckSessionResponse(this, httpRresponse, ex);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_check_session;
	}
}
