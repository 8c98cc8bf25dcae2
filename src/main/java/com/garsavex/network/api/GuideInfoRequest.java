/*
 * Requests the info for one guide. The guide id is passed to the base as the object id and is also
 * kept in a field, so GuideInfoResponse can read it through getGuideId to tag its parsed locations
 * and store the time zone.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GuideInfoRequest extends APIRequest<GuideInfoResponse> {
	private static final long serialVersionUID = -7012948148770810670L;
	private int					mGuideId;
	
	public GuideInfoRequest(Context context, int guideId, Language language) {
		super(context, language, String.valueOf(guideId));
		this.mGuideId						= guideId;
	}
	
	@Override
	public GuideInfoResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new GuideInfoResponse(this, httpResponse, exception);
	}
	
	public int getGuideId() {
		return mGuideId;
	}
	
	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_info;
	}
}
