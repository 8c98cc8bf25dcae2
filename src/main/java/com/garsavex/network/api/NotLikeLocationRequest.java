/*
 * Sends the same id and noget=1 parameters as LikeLocationRequest. It differs only in its method
 * name resource and in building a NotLikeLocationResponse, which is why the two requests reach
 * different API methods.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Marks the given place as not liked for your account.
 */
public class NotLikeLocationRequest extends APIRequest<NotLikeLocationResponse> {

	private static final long serialVersionUID = 1733621698579997584L;

	public NotLikeLocationRequest(Context context, Language language, int locationId) {
		super(context, language);

		// The id is sent in decimal form without any check; noget is always the string "1".
		addQueryParams("id", Integer.toString(locationId));
		addQueryParams("noget", "1");
	}

	@Override
	public NotLikeLocationResponse buildResponse(HttpResponse response, Exception exception) {
		return new NotLikeLocationResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_not_like_place;
	}

}
