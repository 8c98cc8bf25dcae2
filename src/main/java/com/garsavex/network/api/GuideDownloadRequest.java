/*
 * Requests the download of one guide's content as SQLite, with the guide's location id as the
 * object id. The query carries the download mode, the device UA hash, the guide's in-app product
 * id, the highest guide version this build supports, the user, and the trip id when there is one.
 * The reply is wrapped as a binary GuideDownloadResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.services.download.Mode;

import org.apache.http.HttpResponse;

public class GuideDownloadRequest extends APIRequest<GuideDownloadResponse> {
	private static final long serialVersionUID = 405946941719609440L;

	public GuideDownloadRequest(Context context, Guide guide, Mode mode, User user) {
		super(context, guide.getLanguage());
		setObjectId(String.valueOf(guide.getLocationId()));
		// Sends the enum constant's name, so renaming a Mode constant changes the value the server
		// receives.
		addQueryParams("mode", mode.name());
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		addQueryParams("iapp_id", guide.getInAppProductId());
		// Read from resources, so each build states the newest guide format it can open.
		addQueryParams("max_guide_version_supported", context.getResources().getInteger(R.integer.max_guide_version_supported));

		addQueryParams("content-type", "application/x-sqlite");
		// A null user is sent as the literal "anonymous" instead of an id.
		addQueryParams("user", user != null ? String.valueOf(user.getId()) : "anonymous");
		TwLog.v(getClass(), "DDEBUG download tripId: " + guide.getTripId());
		// A trip id of 0 means no trip, and the parameter is left out entirely.
		if(guide.getTripId() != 0) {
			addQueryParams("trip_id", guide.getTripId());
		}
	}

	@Override
	public GuideDownloadResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new GuideDownloadResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide;
	}
}
