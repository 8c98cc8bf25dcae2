package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Changes the signed-in user's profile or password, or resets a password with the user id and the
 * code from the reset e-mail. Only the fields that were set are sent, as a form.
 */
public class UpdateUserDataRequest extends APIRequest<UpdateUserDataResponse> {

	private static final long serialVersionUID = -2306457436618090519L;

	private long mUserId;
	private String mCode;
	private String mPassword;
	private String mOldPassword;
	private String mUsername;
	private String mFirstName;
	private String mLastName;
	private Date mDateOfBirth;
	/** A date of birth set to null is sent as 0, which clears it. */
	private boolean mDateOfBirthSet;

	public UpdateUserDataRequest(final Context context, final Language language) {
		super(context, language);
	}

	@Override
	protected HttpUriRequest buildMethod() throws MalformedURLException {
		HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());

		if (mUserId > 0)
			builder.addParameter("user_id", mUserId);

		if (mCode != null)
			builder.addParameter("code", mCode);

		if (mPassword != null)
			builder.addParameter("password", mPassword);

		if (mOldPassword != null)
			builder.addParameter("old_password", mOldPassword);

		if (mUsername != null)
			builder.addParameter("username", mUsername);

		if (mFirstName != null)
			builder.addParameter("firstname", mFirstName);

		if (mLastName != null)
			builder.addParameter("lastname", mLastName);

		// Seconds since the epoch, as get_user_data gives it.
		if (mDateOfBirthSet)
			builder.addParameter("date_of_birth", mDateOfBirth != null ? mDateOfBirth.getTime() / 1000 : 0);

		return builder.build();
	}

	@Override
	public UpdateUserDataResponse buildResponse(final HttpResponse response, final Exception exception) {
		return new UpdateUserDataResponse(this, response, exception);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_update_user_data;
	}

	public void setUserId(final long userId) {
		mUserId = userId;
	}

	public void setCode(final String code) {
		mCode = code;
	}

	public void setPassword(final String password) {
		mPassword = password;
	}

	public void setOldPassword(final String oldPassword) {
		mOldPassword = oldPassword;
	}

	public void setUsername(final String username) {
		mUsername = username;
	}

	public void setFirstName(final String firstName) {
		mFirstName = firstName;
	}

	public void setLastName(final String lastName) {
		mLastName = lastName;
	}

	public void setDateOfBirth(final Date dateOfBirth) {
		mDateOfBirth = dateOfBirth;
		mDateOfBirthSet = true;
	}
}
