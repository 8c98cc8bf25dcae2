/*
 * Builds the POST form that asks the server to deactivate one of a user's devices. All inputs are
 * fixed in the constructor, and buildMethod sends the user id, an optional code and the device id
 * as form fields.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.UserDevice;
import com.garsavex.models.Language;
import com.garsavex.network.HttpPostFormRequestBuilder;

import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class DeactivateDeviceRequest extends APIRequest<DeactivateDeviceResponse> {
    
    private final long mUserId;
    private final String mCode;
    /**
     * Must not be null by the time buildMethod runs, because its id is read there.
     */
    private final UserDevice mDevice;
    
    public DeactivateDeviceRequest(long userId, String code, UserDevice device, Context context, Language language) {
        super(context, language);
        
        mUserId = userId;
        mCode = code;
        mDevice = device;
    }
    
    @Override
    protected HttpUriRequest buildMethod() throws MalformedURLException {
        
        HttpPostFormRequestBuilder request = new HttpPostFormRequestBuilder(build());
        
        request.addParameter("user_id", mUserId);
        
        // The code is optional: null, empty or whitespace-only values are left out, but a
        // non-blank code is sent untrimmed, so " ab " goes out with its spaces.
        if (mCode != null && !mCode.trim().isEmpty()) {
            request.addParameter("code", mCode);
        }
        
        // identifies the device to be deactivated
        request.addParameter("mobile_device_id", mDevice.getId());
        
        return request.build();
    }
    
    @Override
    public DeactivateDeviceResponse buildResponse(HttpResponse response, Exception exception) {
        return new DeactivateDeviceResponse(this, response, exception);
    }
    
    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_deactivate_device;
    }
}
