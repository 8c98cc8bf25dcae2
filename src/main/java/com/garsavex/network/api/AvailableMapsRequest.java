/*
 * Requests the maps available for a guide, using the guide id as the path's object id and also
 * keeping it as an int for getGuideId.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class AvailableMapsRequest extends APIRequest<AvailableMapsResponse> {

	private static final long serialVersionUID = 6482376087751722861L;
	private int mGuideId;

	public AvailableMapsRequest (final Context context, final Language language, final int guideId) {
		super(context, language, String.valueOf(guideId));
		// Kept apart from the object id, so a later setObjectId changes the path but not
		// getGuideId.
		mGuideId = guideId;
	}

	@Override
	public AvailableMapsResponse buildResponse (HttpResponse result, Exception exception) {
		return new AvailableMapsResponse(this, result, exception);
	}

	public int getGuideId () {
		return mGuideId;
	}

	@Override
	protected int getMethodNameResourceId () {
		return R.string.network_api_get_available_maps;
	}
}
