package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

/**
 * Checks the code the user received by e-mail when signing up. The reply names the user the code
 * belongs to, which signing up then needs.
 */
public class VerifyCodeRequest extends APIRequest<VerifyCodeResponse> {

	private static final long serialVersionUID = 6151902411360862291L;

	public VerifyCodeRequest(final String code, final String countryIso, final Language language, final Context context) {
		super(context, language);

		addQueryParams("code", code);
		// The country is left out when unknown.
		if (countryIso != null) {
			addQueryParams("country_code", countryIso);
		}
	}

	@Override
	public VerifyCodeResponse buildResponse(final HttpResponse response, final Exception exception) {
		return new VerifyCodeResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_verify_code;
	}
}
