/*
 * Sends a location id and a fixed noget=1 pair as query parameters, and has LikeLocationResponse
 * parse the reply.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Like the given place to your account.
 */
public class LikeLocationRequest extends APIRequest<LikeLocationResponse> {

	private static final long serialVersionUID = 3632586467635464100L;

	public LikeLocationRequest(Context context, Language language, int locationId) {
		super(context, language);

		// The id goes out in decimal form without any check, so 0 or negative values are sent
		// unchanged.
		addQueryParams("id", Integer.toString(locationId));
		addQueryParams("noget", "1");
	}

	@Override
	public LikeLocationResponse buildResponse(HttpResponse response, Exception exception) {
		return new LikeLocationResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_like_place;
	}

}
