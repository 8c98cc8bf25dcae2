/*
 * Sends a review for a guide. The guide id becomes the object id, so it is appended to the method
 * path, and the review text goes as the "review" query parameter.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class AddReviewRequest extends APIRequest<AddReviewResponse> {

	private static final long serialVersionUID = 7093669817731244426L;

	public AddReviewRequest  (Context context, Language language, int guideId, String review) {
		super(context, language, Integer.toString(guideId));
		
		addQueryParams("review", review);
	}

	@Override
	public AddReviewResponse buildResponse (HttpResponse result, Exception exception) {
		return new AddReviewResponse(this, result, exception);
	}

	@Override
	protected int getMethodNameResourceId () {
		return R.string.network_api_add_review;
	}

}
