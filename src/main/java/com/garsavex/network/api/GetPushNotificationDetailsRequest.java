/*
 * Requests the details of one push notification by its id. It is built on the device-info request
 * base and adds the market id from an integer resource and a fixed app identifier string. The
 * reply is parsed by GetPushNotificationDetailsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class GetPushNotificationDetailsRequest extends AbstractDeviceInfoRequest<GetPushNotificationDetailsResponse> {
	private static final long serialVersionUID = -9027293533589259656L;

	public GetPushNotificationDetailsRequest(Context context, Language appLanguage, int notificationId) {
		super(context, appLanguage, null);
		addQueryParams("push_notification_id", notificationId);
		// The market id comes from resources rather than code, so its value is whatever the
		// build's integer resource holds.
		addQueryParams("market_id", context.getResources().getInteger(R.integer.market_id));
		addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
	}

	@Override
	public GetPushNotificationDetailsResponse buildResponse(HttpResponse httpResponse, Exception exception) {
		return new GetPushNotificationDetailsResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_get_push_notification_details;
	}
}
