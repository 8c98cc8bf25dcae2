/*
 * Builds the sign-in API call as a form POST and pairs it with SignInResponse, which parses the
 * reply. The constructor only stores its arguments, buildMethod turns them into form parameters,
 * and getMethodNameResourceId gives the string resource that names the call.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class SignInRequest extends APIRequest<SignInResponse> {
	
	private IdentityProvider	mProvider;
	private String				mEmail;
	private Location			mLocation;
	private String mCountryIso;
	private boolean mIsInteractive;
	private final Boolean mNewsletterAccepted;
	private boolean mNoCreate;
	
	public SignInRequest(final IdentityProvider provider, final String email, final Location location, final String countryIso,
			final boolean isInteractive, final boolean noCreate, final Boolean newsletterAccepted, final Language language, final Context context) {
		super(context, language);
		mEmail = email;
		mProvider = provider;
		mLocation = location;
		mCountryIso = countryIso;
		mIsInteractive = isInteractive;
		mNoCreate = noCreate;
		mNewsletterAccepted = newsletterAccepted;
	}

	@Override
	protected HttpUriRequest buildMethod () throws MalformedURLException {
		final HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(build());
		builder.addParameter("email", mEmail);
		// mProvider is dereferenced here, so it must be non-null; its identity data entries follow
		// as extra parameters under their own keys.
		builder.addParameter("provider", mProvider.getUniqueProviderName());
		final Set<Map.Entry<String, String>> providerData = mProvider.getUnmodifiableIdentityDataMap().entrySet();
		builder.addParameter("no_create", mNoCreate ? "1" : "0");
		for (final Map.Entry<String, String> entry : providerData) {
			builder.addParameter(entry.getKey(), entry.getValue());
		}
		
		// Latitude and longitude are sent only when a Location is given, and country_code only
		// when the ISO string is neither null nor empty.
		if (mLocation != null) {
			builder.addParameter("latitude", mLocation.getLatitude());
			builder.addParameter("longitude", mLocation.getLongitude());
		}
		if (!TextUtils.isEmpty(mCountryIso)) {
			builder.addParameter("country_code", mCountryIso);
		}
        // The nullable Boolean makes newsletter three-way: null omits the parameter, while true or
        // false sends 1 or 0. The interactive parameter is sent on every request.
        if (mNewsletterAccepted != null) {
            builder.addParameter("newsletter", mNewsletterAccepted ? 1 : 0);
        }
		builder.addParameter("interactive", mIsInteractive ? 1 : 0);
		return builder.build();
	}

	@Override
	public SignInResponse buildResponse (final HttpResponse httpResponse, final Exception exception) {
		return new SignInResponse(this, httpResponse, exception);
	}

	@Override
	protected int getMethodNameResourceId () {
		return R.string.network_api_user_mgmt_sign_in;
	}
}
