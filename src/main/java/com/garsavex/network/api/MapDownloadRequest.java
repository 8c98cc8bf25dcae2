package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.User;

import org.apache.http.HttpResponse;

public class MapDownloadRequest extends APIRequest<MapDownloadResponse> {

	private static final long serialVersionUID = -2494976368178010131L;

	/**
	 * @param context
	 * @param mapId map we want to download
	 * @param user garsavex user or <code>null</code> for anonymous
	 */
	public MapDownloadRequest(Context context, int mapId, User user) {
		super(context);
		// The map id becomes the object id in the URL.
		setObjectId(String.valueOf(mapId));
		// A null user is sent as the literal "anonymous" instead of an id.
		addQueryParams("user", (user != null) ? String.valueOf(user.getId()) : "anonymous");
	}

	@Override
	public MapDownloadResponse buildResponse(HttpResponse response, Exception e) {
		return new MapDownloadResponse(this, response, e);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_guide_map;
	}

}
