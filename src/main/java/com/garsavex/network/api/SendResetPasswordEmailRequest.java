/*
 * Requests a reset-password email for an address. The constructor sets all query parameters: the
 * email, a fixed app identifier, the device's ua hash and the market id.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class SendResetPasswordEmailRequest extends APIRequest<SendResetPasswordEmailResponse> {

	public SendResetPasswordEmailRequest(final String email, final Language language, final Context context) {

		super(context, language);

		addQueryParams("email", email);
		addQueryParams("app_identifier", "com.garsavex.miniapp_212912_free");
		addQueryParams("ua_hash", DeviceInfo.getInstance().getUaHash());
		// The market id comes from an integer resource, so it follows the build's resources rather
		// than anything the caller passes.
		addQueryParams("market_id", getContext().getResources().getInteger(R.integer.market_id));
	}

	@Override
	public SendResetPasswordEmailResponse buildResponse(final HttpResponse response, final Exception exception) {
		
		return new SendResetPasswordEmailResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {

		return R.string.network_api_user_mgmt_send_reset_password_email;
	}
}
