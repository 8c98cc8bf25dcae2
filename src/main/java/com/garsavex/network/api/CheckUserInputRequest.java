/*
 * Builds the user-input check call as a form POST that carries the user id, username and password.
 * Each value is sent only when it is set. Replies are parsed by CheckUserInputResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class CheckUserInputRequest extends APIRequest<CheckUserInputResponse> {
	private long mUserId;
	private String mUsername;
	private String mPassword;

	public CheckUserInputRequest(final long userId, final String username, final String password,
			final Language language, final Context context) {
		super(context, language);

		mUserId = userId;
		mUsername = username;
		mPassword = password;
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		// build() supplies the target URL; the credentials go into the form body, not the query
		// string.
		HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());

		// Zero or negative ids are treated as absent and the parameter is left out; a null
		// username or password is skipped in the same way.
		if(mUserId > 0)
			builder.addParameter("user_id", mUserId);

		if(mUsername != null)
			builder.addParameter("username", mUsername);

		if(mPassword != null)
			builder.addParameter("password", mPassword);

		return builder.build();
	}

	@Override
	public CheckUserInputResponse buildResponse(final HttpResponse httpResponse, final Exception ex) {
		return new CheckUserInputResponse(this, httpResponse, ex);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_check_user_input;
	}
}
