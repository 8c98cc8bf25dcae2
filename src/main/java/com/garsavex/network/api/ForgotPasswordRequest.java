/*
 * Asks the server to start a password reset for an e-mail address, passed as the email query
 * parameter. The reply is parsed by ForgotPasswordResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;

import org.apache.http.HttpResponse;

public class ForgotPasswordRequest extends APIRequest<ForgotPasswordResponse> {
    
    private static final long serialVersionUID = 8339224299272318645L;
    
    public ForgotPasswordRequest(Context context, Language language, String email) {
        super(context, language);
        // The address is passed on unchanged; no format check is done here.
        addQueryParams("email", email);
    }
    
    @Override
    public ForgotPasswordResponse buildResponse(HttpResponse response, Exception exception) {
        return new ForgotPasswordResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_forgot_password;
    }
}
