/*
 * Requests the list of the user's devices. It sends the UA hash from the DeviceInfo singleton, a
 * fixed app identifier string and the market id from an integer resource. The reply is parsed by
 * GetUserDevicesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetUserDevicesRequest extends APIRequest<GetUserDevicesResponse> {
	public GetUserDevicesRequest(Context context, Language appLanguage) {
		super(context, appLanguage);

		final String uaHash = DeviceInfo.getInstance().getUaHash();

		addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
		addQueryParams("ua_hash", uaHash);
		// Reads resources through the context held by the base class rather than the constructor
		// argument.
		addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
	}

	@Override
	public GetUserDevicesResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new GetUserDevicesResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_get_devices;
	}
}
