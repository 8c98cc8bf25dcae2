/*
 * Requests the server configuration. It sends the device's ua hash under the idfa parameter, a
 * reset_upsell_intent flag of 1 and a fixed app version string as query parameters.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class ServerConfigRequest extends APIRequest<ServerConfigResponse> {

	private static final long serialVersionUID = 525227861383522901L;

	public ServerConfigRequest(final Context context, final Language language) {

		super(context, language);

		addQueryParams("idfa", DeviceInfo.getInstance().getUaHash());
		addQueryParams("reset_upsell_intent", 1);
		// The app version is a literal rather than read from the package, so changing the app's
		// version does not change what is sent.
		addQueryParams("app_version", "6.11.0");
	}

	@Override
	public ServerConfigResponse buildResponse(final HttpResponse response, final Exception exception) {
		
		return new ServerConfigResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		
		return R.string.network_api_get_server_config;
	}
}
