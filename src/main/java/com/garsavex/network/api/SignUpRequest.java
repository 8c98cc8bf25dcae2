/*
 * Builds the sign-up API call as a form-encoded POST. A caller creates the request and must then
 * set a positive user id, a code and an identity provider through the setters before the request
 * is built. Username, location and country code are optional and are only sent when set.
 * buildMethod reads the fields at build time, and buildResponse wraps the server reply in a
 * SignUpResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class SignUpRequest extends APIRequest<SignUpResponse> {

    /*-********************************************
    *                 Members                    *
    **********************************************/

    private long mUserId;
    /**
     * These fields are filled only by the setters below and are read once, when buildMethod
     * assembles the form.
     */
    private String mCode;
    private String mUsername;
    private Location mLocation;
    private String mCountryIso;
    private IdentityProvider mProvider;

    /*-********************************************
    *               Constructors                 *
    **********************************************/

    public SignUpRequest(final Context context, final Language language) {
        super(context, language);
    }

    /*-********************************************
    *                  Methods                   *
    **********************************************/

    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        final HttpPostFormRequestBuilder builder = new HttpPostFormRequestBuilder(this.build());

        // A user id of 0, which is the default when setUserId was never called, or a negative id
        // stops the build with IllegalStateException before anything is sent.
        if(mUserId > 0) {
            builder.addParameter("user_id", mUserId);
        } else {
            throw new IllegalStateException("User ID must be greater than 0!");
        }

        // A code is required, and a null code ends the build the same way.
        if(mCode != null) {
            builder.addParameter("code", mCode);
        } else {
            throw new IllegalStateException("Code must not be null!");
        }

        if(mProvider != null) {
            // The provider's unique name is sent first; each entry of its identity data map is
            // then added as a form parameter of its own, so the map keys become parameter names
            // beside user_id and code.
            builder.addParameter("provider", mProvider.getUniqueProviderName());

            for(Map.Entry<String,String> entry : mProvider.getUnmodifiableIdentityDataMap().entrySet()) {
                builder.addParameter(entry.getKey(), entry.getValue());
            }
        } else {
            // A missing provider is rejected with IllegalArgumentException.
            throw new IllegalArgumentException("IdentityProvider must not be null!");
        }

        // The remaining values are optional, and null simply leaves the parameter out.
        if(mUsername != null) {
            builder.addParameter("username", mUsername);
        }

        // Latitude and longitude are sent as two separate numeric parameters taken from the same
        // Location.
        if(mLocation != null) {
            builder.addParameter("latitude", mLocation.getLatitude());
            builder.addParameter("longitude", mLocation.getLongitude());
        }

        if(mCountryIso != null) {
            builder.addParameter("country_code", mCountryIso);
        }

        // The three required parameters are always present in the finished form, because each
        // one's absence throws earlier.
        return builder.build();
    }

    @Override
    public SignUpResponse buildResponse(HttpResponse response, Exception exception) {
        return new SignUpResponse(this, response, exception);
    }

    /*-********************************************
    *                 Properties                 *
    **********************************************/

    public void setUserId(long mUserId) {
        this.mUserId = mUserId;
    }

    public void setCode(String mCode) {
        this.mCode = mCode;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public void setLocation(Location mLocation) {
        this.mLocation = mLocation;
    }

    public void setCountryIso(String mCountryIso) {
        this.mCountryIso = mCountryIso;
    }

    public void setProvider(IdentityProvider mProvider) {
        this.mProvider = mProvider;
    }

    /*-********************************************
    *            Implemented Methods             *
    **********************************************/

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_up;
    }
}
