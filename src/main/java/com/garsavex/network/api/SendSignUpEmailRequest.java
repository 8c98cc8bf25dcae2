/*
 * Requests a sign-up email and sets all query parameters in the constructor. The fixed app
 * identifier, device ua hash, market id and email are always sent. Newsletter, country code and
 * coordinates are sent only when supplied.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SendSignUpEmailRequest extends APIRequest<SendSignUpEmailResponse> {

	public SendSignUpEmailRequest(final String email, final Location location,
			final String countryCode, final Language language, final Boolean receiveNewsletter, final Context context) {

	super(context, language);

	addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
	addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
	addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
	addQueryParams("email", email);
	// A null Boolean leaves the newsletter parameter out entirely, which differs from sending "0"
	// for an explicit false.
	if (receiveNewsletter != null) {
		addQueryParams("newsletter", receiveNewsletter ? "1" : "0");
	}
	if (countryCode != null) {
		addQueryParams("country_code", countryCode);
	}
	// Latitude and longitude are added together or not at all.
	if (location != null) {
		addQueryParams("latitude", location.getLatitude());
		addQueryParams("longitude", location.getLongitude());
	}
	}

	@Override
	public SendSignUpEmailResponse buildResponse(final HttpResponse response, final Exception exception) { 

	return new SendSignUpEmailResponse(this, response, exception); } 

	@Override
	protected int getMethodNameResourceId() {
		
      	return R.string.network_api_user_mgmt_send_signup_email;
  	
  	}
}
