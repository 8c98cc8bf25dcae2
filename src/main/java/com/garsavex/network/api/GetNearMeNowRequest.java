/*
 * Asks for the "near me now" data of one location, with the location id as the object id and
 * SQLite as the requested content type. If the current guide list holds a model for that location
 * that records when facilities were last downloaded, an If-Modified-Since header with that date is
 * added so the server can tell the data is already held. The reply is wrapped as a binary
 * GetNearMeNowResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;

import java.util.Date;

import org.apache.http.HttpResponse;

public class GetNearMeNowRequest extends APIRequest<GetNearMeNowResponse> {
	public GetNearMeNowRequest(Context context, Language language, int locationId) {
		super(context, language, String.valueOf(locationId));

		addQueryParams("content-type", "application/x-sqlite");

		// if we have the facilities in our hand...
		final GuideDataModel guideDataModel = GuideManager.getInstance()
				.getCurrentGuideList().getGuideDataModel(locationId);
		final Date lastDownloadedFacilities = guideDataModel != null ? guideDataModel
				.getLastDownloadedFacilities() : null;

		if (lastDownloadedFacilities != null) {
			addIfModifiedSinceHeader(lastDownloadedFacilities);
		}
	}

	@Override
	public GetNearMeNowResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new GetNearMeNowResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_nearmenow;
	}
}
